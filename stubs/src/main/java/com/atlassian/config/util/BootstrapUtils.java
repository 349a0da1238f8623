// Stand-in for the host type com.atlassian.config.util.BootstrapUtils: static access to the host's
// bootstrap manager.
package com.atlassian.config.util;

import com.atlassian.spring.container.ContainerManager;

public final class BootstrapUtils {
    private BootstrapUtils() {
    }

    public static com.atlassian.config.bootstrap.AtlassianBootstrapManager getBootstrapManager() {
        return (com.atlassian.config.bootstrap.AtlassianBootstrapManager) ContainerManager.getComponent("bootstrapManager");
    }
}
