// Stand-in for the host type com.atlassian.renderer.RendererConfiguration: where rendered links point.
package com.atlassian.renderer;

public interface RendererConfiguration {
    String getWebAppContextPath();
}
