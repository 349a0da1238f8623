/*
 * Supplies the values a web analytics script needs: a fixed host, an on/off flag taken from
 * AnalyticsManager, and a site key looked up in a static table. The key is chosen in two steps.
 * The plugin key from the license manager picks a product prefix. Whether the instance counts as
 * production, meaning not in dev mode and holding a valid or evaluation license, picks PROD or
 * DEV.
 */
package com.brineren.confluence.workflow.analytics.web;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class MatomoWebAnalyticsManagerImpl implements WebAnalyticsManager {

    private static final String MATOMO_DOMAIN = "analytics-host.example";

    /**
     * Keys are built as prefix, instance type and "_UA", for example "CDC_PROD_UA". A built key
     * missing from this table makes getPluginUAKey return null.
     */
    private static final Map<String, String> UA_KEY_MAP = new HashMap<>();

    static {
        UA_KEY_MAP.put("CDM_DEV_UA", "5");
        UA_KEY_MAP.put("CDM_PROD_UA", "6");

        UA_KEY_MAP.put("CDC_DEV_UA", "9");
        UA_KEY_MAP.put("CDC_PROD_UA", "10");

        UA_KEY_MAP.put("CDA_DEV_UA", "11");
        UA_KEY_MAP.put("CDA_PROD_UA", "12");
    }

    private AnalyticsManager analyticsManager;
    private PluginLicenseManager licenseManager;

    public MatomoWebAnalyticsManagerImpl(AnalyticsManager analyticsManager,
            PluginLicenseManager licenseManager) {
        this.analyticsManager = analyticsManager;
        this.licenseManager = licenseManager;
    }

    public String getUAKey() {
        if (isProdInstance()) {
            return getPluginUAKey("PROD");
        } else {
            return getPluginUAKey("DEV");
        }
    }

    public String getAnalyticsDomain() {
        return MATOMO_DOMAIN;
    }


    public boolean isStatsEnabled() {
        return analyticsManager.isEnabled();
    }

    private boolean isProdInstance() {
        // Dev mode wins, so a dev-mode instance reports DEV even with a valid license.
        return (!analyticsManager.isDevMode() && isValidLicense());
    }

    private boolean isValidLicense() {
        // When no license is present, the instance is treated as non-production.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return pluginLicense.isValid() || pluginLicense.isEvaluation();
        }

        return false;
    }

    protected String getPluginUAKey(final String instanceType) {
        String pluginUAKey;
        // Any plugin key other than the two listed falls to the CDM entries. For example,
        // "com.brineren.cloud.approvals" on a production instance reads "CDC_PROD_UA".
        switch (licenseManager.getPluginKey()) {
            // CDC
            case "com.brineren.cloud.approvals":
                pluginUAKey = UA_KEY_MAP.get("CDC_" +instanceType + "_UA");
                break;
            // CDA
            case "com.brineren.workflow.approvals":
                pluginUAKey = UA_KEY_MAP.get("CDA_" +instanceType + "_UA");
                break;
            // CDM
            default:
                pluginUAKey = UA_KEY_MAP.get("CDM_" +instanceType + "_UA");
                break;
        }

        return pluginUAKey;
    }

}
