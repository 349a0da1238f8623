// Stand-in for the host type com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo.
package com.atlassian.confluence.status.service.systeminfo;

public class ConfluenceInfo {
    private final boolean devMode;
    private final String supportEntitlementNumber;

    public ConfluenceInfo(boolean devMode, String supportEntitlementNumber) {
        this.devMode = devMode;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public boolean isDevMode() { return devMode; }

    public String getSupportEntitlementNumber() { return supportEntitlementNumber; }

    /** The id of this Confluence server (the setting standin.server.id). */
    public String getServerId() { return standin.Settings.current().get("standin.server.id", "STND-HOST-0000-0001"); }
}
