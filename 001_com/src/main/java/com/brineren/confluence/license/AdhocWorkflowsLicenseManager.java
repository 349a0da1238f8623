package com.brineren.confluence.license;

import com.atlassian.upm.api.license.entity.LicenseType;

/**
 * The app's licence: whether it is licensed, its status with the message for the user, and its type.
 */
public interface AdhocWorkflowsLicenseManager
{
    boolean isLicensed();

    PluginLicenseStatus getLicenseStatus();

    PluginLicenseStatus getLicenseStatus(int workflows, boolean forceCheck);

    LicenseType getLicenseType();

    int getLicensedConfluenceUsers();

    PluginLicenseStatus makeLicenseStatus(LicenseStatus status);
}
