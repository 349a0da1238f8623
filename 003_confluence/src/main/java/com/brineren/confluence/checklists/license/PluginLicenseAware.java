/*
 * Reports licensed state and the current plugin license, wrapped in Option because it may be
 * absent.
 */
package com.brineren.confluence.checklists.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseAware {
    boolean isLicensed();
    Option<PluginLicense> getLicense();
}
