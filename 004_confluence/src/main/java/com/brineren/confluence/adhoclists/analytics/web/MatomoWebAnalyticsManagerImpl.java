/*
 * Supplies web analytics settings: a tracking key that depends on whether the instance counts as
 * production, a fixed analytics domain, and an enabled flag taken from the shared analytics
 * manager. Production means dev mode is off and a license is present.
 */
package com.brineren.confluence.adhoclists.analytics.web;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.analytics.AnalyticsManager;

public class MatomoWebAnalyticsManagerImpl implements WebAnalyticsManager {
    private static final String DEV_UA = "16";
    private static final String PROD_UA = "17";

    private static final String MATOMO_DOMAIN = "analytics-tenant.example";

    private AnalyticsManager analyticsManager;
    private PluginLicenseManager licenseManager;

    public MatomoWebAnalyticsManagerImpl(AnalyticsManager analyticsManager, PluginLicenseManager licenseManager) {
        this.analyticsManager = analyticsManager;
        this.licenseManager = licenseManager;
    }

    @Override
    public String getUAKey() {
        if (this.isProdInstance()) {
            return PROD_UA;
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

    /**
     * Dev mode takes priority, so with dev mode on the dev key is returned whatever the license
     * state.
     */
    private boolean isProdInstance() {
        return !analyticsManager.isDevMode() && isValidLicense();
    }

    /**
     * Returns false when no license is defined, and an evaluation license counts even if isValid
     * is false.
     */
    private boolean isValidLicense() {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return pluginLicense.isValid()|| pluginLicense.isEvaluation();
        }
        return false;
    }
}
