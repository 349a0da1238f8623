/*
 * Decides whether a user sees the welcome content, and records the user's choice to hide it or
 * show it again. Each user's choice is a string property on their personal information: while the
 * property exists the welcome is hidden, and removing it shows the welcome again. The admin
 * welcome is shown to Confluence administrators until an expiration time. afterPropertiesSet loads
 * that time from Bandana, keyed by plugin version, or creates it three days ahead and stores it.
 * afterPropertiesSet must run first, because it sets pluginVersion and adminWelcomeExpiration,
 * which the other methods read.
 */
package com.brineren.confluence.adhoclists.welcome;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class WelcomeManagerImpl implements WelcomeManager, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(WelcomeManagerImpl.class);
    public static final String HIDE_CANVAS_WELCOME_KEY = "com.brineren.adhoccanvas.hidewelcome";
    private static final String CANVAS_WELCOME_EXPIRATION_PREFIX = "com.brineren.adhoccanvas.welcomeexpiration.";
    /**
     * 1000*60*60*24*3 = 259,200,000 ms, computed in int arithmetic; it stays below
     * Integer.MAX_VALUE, so it does not overflow before widening to long.
     */
    private static final long SHOWING_WELCOME_PERIOD = 1000 * 60 * 60 * 24 * 3; // 3 days
    private final PersonalInformationManager personalInformationManager;
    private final BandanaManager bandanaManager;
    private final ContentPropertyManager contentPropertyManager;
    private TransactionTemplate transactionTemplate;
    private final AdhocLicenseManager licenseManager;
    private final PermissionManager permissionManager;

    private String pluginVersion;
    /**
     * Stays 0 if afterPropertiesSet fails before assigning it, and then isShowAdminWelcome returns
     * false because the current time is always past 0.
     */
    private long adminWelcomeExpiration = 0L;

    public WelcomeManagerImpl(ContentPropertyManager contentPropertyManager, PersonalInformationManager personalInformationManager, BandanaManager bandanaManager, TransactionTemplate transactionTemplate, AdhocLicenseManager licenseManager, PermissionManager permissionManager) {
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.bandanaManager = bandanaManager;
        this.transactionTemplate = transactionTemplate;
        this.licenseManager = licenseManager;
        this.permissionManager = permissionManager;
    }

    public String getWelcomeUrl() {
        // Before afterPropertiesSet runs, pluginVersion is null, and the concatenation yields
        // "version=null".
        return "https://apps.vendor.example/doc/welcome?version=" + this.pluginVersion;
    }

    public boolean isShowWelcome(ConfluenceUser user) {
        // The welcome shows only when the user has no hide property and the URL contains "http" in
        // any letter case.
        return isShowPersonalPreference(user) && getWelcomeUrl().toLowerCase().contains("http");
    }

    private boolean isShowPersonalPreference(ConfluenceUser user) {
        if (user == null) return false;
        PersonalInformation pi = this.personalInformationManager.getOrCreatePersonalInformation(user);
        // A null property means the user never hid the welcome or re-enabled it through
        // setShowWelcome; any stored value, not only "true", hides it.
        return contentPropertyManager.getStringProperty(pi, HIDE_CANVAS_WELCOME_KEY) == null;
    }

    public boolean isShowAdminWelcome(ConfluenceUser user) {
        // The time test runs first, so once the deadline has passed the administrator lookup is
        // skipped; a current time equal to the deadline still shows the welcome.
        return System.currentTimeMillis() <= adminWelcomeExpiration && permissionManager.isConfluenceAdministrator(user);
    }

    public void afterPropertiesSet() throws Exception {
        try {
            pluginVersion = this.licenseManager.getCurrentVersion();
            // The key includes the plugin version, so each version gets its own three-day window;
            // the deadline is stored as a decimal string of epoch millis.
            String expiration = (String)this.bandanaManager.getValue(new ConfluenceBandanaContext(), CANVAS_WELCOME_EXPIRATION_PREFIX + pluginVersion);
            if (expiration != null) {
                // A value that is not a number throws NumberFormatException, which the catch below
                // logs; adminWelcomeExpiration then stays 0.
                this.adminWelcomeExpiration = Long.parseLong(expiration);
            } else {
                this.adminWelcomeExpiration = System.currentTimeMillis() + SHOWING_WELCOME_PERIOD;

                // The field is set before the write, so if the transaction fails this run still
                // uses the new deadline. The next start then computes a fresh one.
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    public Object doInTransaction() {
                        WelcomeManagerImpl.this.bandanaManager.setValue(new ConfluenceBandanaContext(), CANVAS_WELCOME_EXPIRATION_PREFIX + pluginVersion, Long.toString(WelcomeManagerImpl.this.adminWelcomeExpiration));
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so bean initialisation completes; fields keep
            // whatever values were assigned before the failure.
            log.error("", ex);
        }
    }

    public void setHideWelcome(ConfluenceUser user) {
        // A null user is ignored, and nothing is written.
        if (user == null) return;
        PersonalInformation pi = this.personalInformationManager.getOrCreatePersonalInformation(user);
        this.contentPropertyManager.setStringProperty(pi, HIDE_CANVAS_WELCOME_KEY, "true");
    }

    public void setShowWelcome(ConfluenceUser user) {
        if (user == null) return;
        PersonalInformation pi = this.personalInformationManager.getOrCreatePersonalInformation(user);
        // Removing the property makes isShowPersonalPreference return true again.
        this.contentPropertyManager.removeProperty(pi, HIDE_CANVAS_WELCOME_KEY);
    }
}
