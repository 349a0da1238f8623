/*
 * Works out the state of this app's marketplace license and turns it into a status with a
 * ready-made HTML message for the user. getLicenseStatus reads the UPM plugin license, maps its
 * error, evaluation and validity flags to one LicenseStatus, and hands that to makeLicenseStatus.
 * makeLicenseStatus fills in the localized message, adding the UPM manage link and, for some
 * statuses, user counts, the plugin version or the days left in a trial. isLicensed accepts only
 * the OK and EVALUATION outcomes. Every call reads the license from UPM again, so no license state
 * is kept between calls.
 */
package com.brineren.confluence.license;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.net.URI;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License manager backed by the UPM plugin license.
 */
public class MarketplaceAdhocWorkflowsLicenseManager implements AdhocWorkflowsLicenseManager {
    private static final Logger log = LoggerFactory.getLogger(MarketplaceAdhocWorkflowsLicenseManager.class);

    /**
     * Source of the app's license and of the plugin key used in the UPM link; it is queried on
     * every status request.
     */
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final ApplicationProperties applicationProperties;
    /**
     * Supplies the plugin key whose installed version is shown in the updates-expired message.
     */
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final DarkFeatureManager darkFeatureManager;

    public MarketplaceAdhocWorkflowsLicenseManager(final PluginLicenseManager licenseManager,
									   			   final PluginAccessor pluginAccessor,
									   			   final ApplicationProperties applicationProperties,
									   			   final WorkflowsFeatureManager workflowsFeatureManager,
									   			   final DarkFeatureManager darkFeatureManager) {
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public boolean isLicensed() {
        PluginLicenseStatus status = getLicenseStatus();
        // A null status, which comes from a license error object that is null, counts as
        // unlicensed, and so does any status other than OK or EVALUATION.
        return status == null ? false : (status.getStatus() == LicenseStatus.LICENSE_STATUS_OK || status.getStatus() == LicenseStatus.LICENSE_STATUS_EVALUATION);
    }

    @Override
    public PluginLicenseStatus getLicenseStatus() {
        // With no license installed the result is INVALID_LICENSE, not null.
        if (this.licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = this.licenseManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                final LicenseError error = pluginLicense.getError().get();
                if (error != null) {
                    // Only version, user-count and expiry errors get their own status; any other
                    // UPM error falls to INVALID_LICENSE.
                    switch (error) {

                        case VERSION_MISMATCH:
                            // you need UPDATES
                            return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_UPDATES_EXPIRED);

                        case USER_MISMATCH:
                            // user number change
                            return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_TOO_MANY_USERS);

                        case EXPIRED:
                            // An expired trial and an expired paid license get different statuses,
                            // so that each gets its own message.
                            return makeLicenseStatus(pluginLicense.isEvaluation() ? LicenseStatus.LICENSE_STATUS_TRIAL_EXPIRED : LicenseStatus.LICENSE_STATUS_EXPIRED);

                        default:
                            return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_INVALID_LICENSE);
                    }

                } else {
                    return null;
                }

            } else if (pluginLicense.isEvaluation()) {
                return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_EVALUATION);

            } else if (pluginLicense.isValid()) {
                return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_OK);
            } else {
                return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_INVALID_LICENSE);
            }
        } else {
            return makeLicenseStatus(LicenseStatus.LICENSE_STATUS_INVALID_LICENSE);
        }
    }

    /**
     * The message key comes from the status itself, except in the evaluation case. A null status
     * gives back a status object whose message is never set.
     */
    public PluginLicenseStatus makeLicenseStatus(final LicenseStatus status) {
        PluginLicenseStatus pluginLicenseStatus = new PluginLicenseStatus(status);
        final String upmUrl = getLicenseUrl();

        if (status != null) {
            switch (status) {
                case LICENSE_STATUS_EVALUATION:
                    // An evaluation status carries an empty message unless the trial ends within
                    // ABOUT_TO_EXPIRE_OFFSET_MS.
                    pluginLicenseStatus.setMessageHtml("");
                    // if the trial is about to expire, warn the admin!
                    if (this.licenseManager.getLicense().isDefined()) {
                        PluginLicense license = this.licenseManager.getLicense().get();
                        if (isAboutToExpire(license)) {
                            int daysLeft = getDaysLeft(license);
                            // Zero days left, which also covers less than one whole day and an
                            // expiry already past, uses the separate ".0" text, which takes only
                            // the link.
                            if (daysLeft > 0) {
                                pluginLicenseStatus.setMessageHtml(getText("adhocworkflows.mp.license.abouttoexpire", Integer.toString(daysLeft), upmUrl));
                            } else {
                                pluginLicenseStatus.setMessageHtml(getText("adhocworkflows.mp.license.abouttoexpire.0", upmUrl));
                            }
                        }
                    }
                    break;

                case LICENSE_STATUS_TOO_MANY_USERS:
                    // The message arguments are the user limit of the app license, then the user
                    // limit of the Confluence license, then the link.
                    pluginLicenseStatus.setMessageHtml(getText(status.getMessageKey(),
                            Integer.toString(getLicensedUsers()),
                            Integer.toString(getLicensedConfluenceUsers()),
                            upmUrl));
                    break;

                case LICENSE_STATUS_UPDATES_EXPIRED:
                    pluginLicenseStatus.setMessageHtml(getText(status.getMessageKey(),
                            getPluginVersion(),
                            upmUrl));
                    break;

                // remaining statuses only need the UPM link in their message
                default:
                    pluginLicenseStatus.setMessageHtml(getText(status.getMessageKey(), upmUrl));
                    break;
            }

        }

        return pluginLicenseStatus;
    }

    @Override
    public PluginLicenseStatus getLicenseStatus(final int workflows, final boolean forceCheck) {
        // Both arguments are ignored; the result is the same as the no-argument overload.
        return getLicenseStatus();
    }

    @Override
    public LicenseType getLicenseType() {
        if (this.licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = this.licenseManager.getLicense().get();
            return pluginLicense.getLicenseType();
        }
        // Null when UPM has no license installed for the app.
        return null;
    }

    public int getLicensedConfluenceUsers() {
        // Reads the user limit of the host Confluence license, by its "CONF" product key, from the
        // static license manager.
        License confluenceLicense = LicenseManager.getInstance().getLicense("CONF");
        return confluenceLicense.getUsers();
    }

    private String getPluginVersion() {
        return this.pluginAccessor.getEnabledPlugin(workflowsFeatureManager.getPluginKey()).getPluginInformation().getVersion();
    }

    private int getLicensedUsers() {
        // Stays 0 when no app license is installed.
        int maxUsers = 0;
        if (this.licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = this.licenseManager.getLicense().get();
            maxUsers = pluginLicense.getMaximumNumberOfUsers().get();
        }

        return maxUsers;
    }

    private String getText(String key, String... params) {
        return ConfluenceActionSupport.getTextStatic(key, params);
    }

    /**
     * Return the link to the UPM manage page
     */
    private String getLicenseUrl() {
        String settingsPageKey = this.licenseManager.getPluginKey();
        // The plugin key is added as the manage fragment of the UPM servlet path under the base
        // URL, and URI normalization tidies dot segments in the path.
        return URI.create(applicationProperties.getBaseUrl()+"/plugins/servlet/upm?fragment=manage/" + settingsPageKey).normalize().toString();
    }

    /**
     * Five days in milliseconds, 432,000,000; one fifth of it, 86,400,000, is used as the length
     * of one day.
     */
    public static long ABOUT_TO_EXPIRE_OFFSET_MS = 1000l * 60 * 60 * 24 * 5; // 5 days

    private boolean isAboutToExpire(PluginLicense pluginLicense) {
        if (pluginLicense != null) {
            // True from five days before expiry onward, including after expiry. For example,
            // expiry in 3 days gives expiry minus 5 days, which is before now, so the result is
            // true.
            return pluginLicense.getExpiryDate().get().getMillis() - ABOUT_TO_EXPIRE_OFFSET_MS <= now().getTime();
        }
        return false;
    }

    public int getDaysLeft(PluginLicense pluginLicense) {
        // Milliseconds from now until expiry; this is negative once the license has expired.
        long millis = pluginLicense.getExpiryDate().get().getMillis() - now().getTime();
        // Integer division by one day truncates toward zero. For example, 2.5 days left gives
        // 216,000,000 / 86,400,000 = 2, and half a day after expiry gives 0.
        int result = (int)(millis / (ABOUT_TO_EXPIRE_OFFSET_MS / 5));
        return result;
    }

    private Date now() {
        return new Date();
    }
}
