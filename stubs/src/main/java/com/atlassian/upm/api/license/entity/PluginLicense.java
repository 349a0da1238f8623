// Stand-in for the host type com.atlassian.upm.api.license.entity.PluginLicense: an app licence (the host has none).
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    boolean isValid();

    boolean isEvaluation();

    Option<LicenseError> getError();

    Option<DateTime> getExpiryDate();

    Option<Integer> getMaximumNumberOfUsers();

    LicenseType getLicenseType();

    String getPluginKey();

    Option<Integer> getEdition();

    Option<String> getSupportEntitlementNumber();
}
