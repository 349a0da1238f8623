// Stand-in for the host type com.atlassian.applinks.host.spi.HostApplication: this Confluence as an application
// (its id, from the base URL).
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.confluence.setup.settings.SettingsManager;
import standin.HostService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@HostService({"hostApplication"})
public class HostApplication {
    private final SettingsManager settingsManager;

    public HostApplication(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public ApplicationId getId() {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        return new ApplicationId(UUID.nameUUIDFromBytes(String.valueOf(baseUrl).getBytes(StandardCharsets.UTF_8)).toString());
    }
}
