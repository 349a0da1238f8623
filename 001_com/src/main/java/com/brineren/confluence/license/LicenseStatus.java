package com.brineren.confluence.license;

/**
 * Licence states of the app; each names the i18n key of the message shown for it.
 */
public enum LicenseStatus
{
    LICENSE_STATUS_OK("adhocworkflows.mp.license.ok"),
    LICENSE_STATUS_EVALUATION("adhocworkflows.mp.license.evaluation"),
    LICENSE_STATUS_EXPIRED("adhocworkflows.mp.license.expired"),
    LICENSE_STATUS_TRIAL_EXPIRED("adhocworkflows.mp.license.trialexpired"),
    LICENSE_STATUS_INVALID_LICENSE("adhocworkflows.mp.license.invalid"),
    LICENSE_STATUS_TOO_MANY_USERS("adhocworkflows.mp.license.toomanyusers"),
    LICENSE_STATUS_UPDATES_EXPIRED("adhocworkflows.mp.license.updatesexpired");

    private final String messageKey;

    LicenseStatus(String messageKey)
    {
        this.messageKey = messageKey;
    }

    public String getMessageKey()
    {
        return messageKey;
    }
}
