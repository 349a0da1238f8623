/*
 * Gives templates the plugin key that the injected PluginLicenseManager reports, read again on
 * each getPluginKey call.
 */
package com.brineren.confluence.publishing.utils;

import com.atlassian.upm.api.license.PluginLicenseManager;

public class VelocityTemplateHelper {

    private final PluginLicenseManager licenseManager;

    public VelocityTemplateHelper(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public String getPluginKey(){
        return licenseManager.getPluginKey();
    }
}
