// Stand-in for the host type com.atlassian.confluence.setup.settings.GlobalSettingsManager: reads the global
// settings (base URL, ...); SettingsManager is the host service behind it.
package com.atlassian.confluence.setup.settings;

public interface GlobalSettingsManager {
    Settings getGlobalSettings();
}
