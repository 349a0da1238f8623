// Stand-in for the host type com.atlassian.extras.api.LicenseType: the kinds of Confluence licence.
package com.atlassian.extras.api;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING
}
