// Stand-in for the vendor library type com.galdalin.confluence.licensing.LicenseManager: the licence of an app.
package com.galdalin.confluence.licensing;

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
