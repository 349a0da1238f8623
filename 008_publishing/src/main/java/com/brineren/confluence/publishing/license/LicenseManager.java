/*
 * Exposes the plugin's license state: whether it is licensed, the license if present, app name and
 * key, an HTML message and a development-mode flag.
 */
package com.brineren.confluence.publishing.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

public interface LicenseManager {

    boolean isLicensed();

    Optional<PluginLicense> getLicense();

    String getAppName();

    String getAppKey();

    String getLicenseMessageHtml();

    boolean isDevelopmentMode();
}
