// Stand-in for the host type com.atlassian.confluence.setup.BootstrapManager: the host's build, context path and home folder.
package com.atlassian.confluence.setup;

import standin.HostService;
import standin.Settings;

@HostService({"bootstrapManager"})
public class BootstrapManager implements com.atlassian.config.bootstrap.AtlassianBootstrapManager {
    private final Settings settings;

    public BootstrapManager(Settings settings) { this.settings = settings; }

    public String getWebAppContextPath() { return ""; }

    public String getBuildNumber() { return settings.get("standin.buildNumber"); }

    public String getBaseUrl() { return settings.baseUrl(); }

    public java.io.File getSharedHome() { return settings.home().toFile(); }

    public String getConfluenceHome() { return settings.home().toString(); }

    /** Folders of the home directory: webwork.multipart.saveDir is its temp folder. */
    @Override
    public String getFilePathProperty(String key) {
        return settings.home().resolve("webwork.multipart.saveDir".equals(key) ? "temp" : key).toString();
    }
}
