/*
 * Admin page action that only renders its view, exposing a site-admin permission check and a
 * lookup of the upgrade documentation link per product code.
 */
package com.brineren.confluence.documentActivity.upgrade.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;

public class UpgradeReportingAction extends ConfluenceActionSupport {
    private final String docoUrlCDM = "https://docs.example/cdm/doc/documentactivityupgrade";
    private final String docoUrlCDC = "https://docs.example/cdc/doc/documentactivityupgrade";
    private final String docoUrlCDA = docoUrlCDC;

    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Matching ignores case and app must not be null: "cda" and "cdc" both give the CDC link, and
     * any other code, such as "cdm" or "xyz", falls back to the CDM link.
     */
    public String getDocoUrl(String app){
        String url = docoUrlCDM;
        if(app.equalsIgnoreCase("cda")){
            url = docoUrlCDA;
        }else if(app.equalsIgnoreCase("cdc")){
            url = docoUrlCDC;
        }

        return url;
    }
}
