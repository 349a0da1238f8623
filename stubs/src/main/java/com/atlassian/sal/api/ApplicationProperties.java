// Stand-in for the host type com.atlassian.sal.api.ApplicationProperties: the base URL and name of the application.
package com.atlassian.sal.api;

import com.atlassian.confluence.setup.BuildInformation;
import com.atlassian.confluence.setup.settings.SettingsManager;
import standin.HostService;

@HostService({"applicationProperties", "salApplicationProperties"})
public class ApplicationProperties {
    private final SettingsManager settingsManager;

    public ApplicationProperties(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public String getBaseUrl(UrlMode urlMode) {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        if (urlMode == UrlMode.RELATIVE) {
            return baseUrl.replaceFirst("^[a-z]+://[^/]+", "");
        }
        // ABSOLUTE and AUTO also get the full base URL here; in SAL, AUTO gives a relative URL
        // while a request is being served.
        return baseUrl;
    }

    public String getBaseUrl() {
        return getBaseUrl(UrlMode.CANONICAL);
    }

    public String getDisplayName() {
        return "Confluence";
    }

    public String getVersion() {
        return BuildInformation.INSTANCE.getVersionNumber();
    }

    public String getBuildNumber() {
        return BuildInformation.INSTANCE.getBuildNumber();
    }
}
