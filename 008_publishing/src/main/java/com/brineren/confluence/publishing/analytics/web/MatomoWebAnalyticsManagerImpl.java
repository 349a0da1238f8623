/*
 * Supplies web tracking settings: a fixed domain, a site key chosen per instance, and an on/off
 * flag taken from the AnalyticsManager. The production key is returned only when dev mode is off
 * and the plugin license manager holds a license that is valid or in evaluation.
 */
package com.brineren.confluence.publishing.analytics.web;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.analytics.AnalyticsManager;

public class MatomoWebAnalyticsManagerImpl implements WebAnalyticsManager {

    /**
     * Key returned whenever isProdInstance is false.
     */
    private static final String DEV_UA = "2";
    private static final String PRODUCTION_UA = "3";
    private AnalyticsManager analyticsManager;
    private PluginLicenseManager licenseManager;
    private static final String MATOMO_DOMAIN = "tracking.example";



    public MatomoWebAnalyticsManagerImpl(AnalyticsManager analyticsManager, PluginLicenseManager licenseManager) {
        this.analyticsManager = analyticsManager;
        this.licenseManager = licenseManager;
    }

    @Override
    public String getUAKey() {
        if (isProdInstance()) {
            return PRODUCTION_UA;
        }

        return DEV_UA;
    }

    @Override
    public String getAnalyticsDomain() {
        return MATOMO_DOMAIN;
    }

    @Override
    public boolean isStatsEnabled() {
        return analyticsManager.isEnabled();
    }

    private boolean isProdInstance() {
        return !analyticsManager.isDevMode() && isValidLicense();
    }

    private boolean isValidLicense() {
        // With no license installed this yields false, so getUAKey falls back to DEV_UA.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            // An evaluation license counts as production even when isValid is false.
            return pluginLicense.isValid() || pluginLicense.isEvaluation();
        }

        return false;
    }
}
