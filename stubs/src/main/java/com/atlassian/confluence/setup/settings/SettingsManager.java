// Stand-in for the host type com.atlassian.confluence.setup.settings.SettingsManager: holds the global settings.
package com.atlassian.confluence.setup.settings;

import standin.HostService;

@HostService({"settingsManager", "globalSettingsManager"})
public class SettingsManager implements GlobalSettingsManager {
    private Settings globalSettings = new Settings();

    @Override
    public Settings getGlobalSettings() { return globalSettings; }

}
