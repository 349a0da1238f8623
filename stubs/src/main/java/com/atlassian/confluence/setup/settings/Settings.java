// Stand-in for the host type com.atlassian.confluence.setup.settings.Settings: the site's global settings (its base URL,
// which the host sets to the address it listens on).
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl = System.getProperty("standin.baseUrl", "http://127.0.0.1:8090");

    public String getBaseUrl() { return baseUrl; }

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

}
