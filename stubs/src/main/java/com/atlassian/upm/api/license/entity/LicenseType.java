// Stand-in for the host type com.atlassian.upm.api.license.entity.LicenseType: kinds of app licence.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING
}
