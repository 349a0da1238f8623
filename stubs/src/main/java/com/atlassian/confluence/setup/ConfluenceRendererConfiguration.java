// Stand-in for the host service com.atlassian.confluence.setup.ConfluenceRendererConfiguration (bean
// "rendererConfiguration"): the host's web application context path.
package com.atlassian.confluence.setup;

import com.atlassian.renderer.RendererConfiguration;

@standin.HostService({"rendererConfiguration"})
public class ConfluenceRendererConfiguration implements RendererConfiguration {
    private final BootstrapManager bootstrapManager;

    public ConfluenceRendererConfiguration(BootstrapManager bootstrapManager) { this.bootstrapManager = bootstrapManager; }

    @Override
    public String getWebAppContextPath() { return bootstrapManager.getWebAppContextPath(); }
}
