// Stand-in for the host type com.atlassian.license.License: the host's own licence (the host has none).
package com.atlassian.license;

public interface License {
    int getUsers();

    String getOrganisation();

    LicenseType getLicenseType();
}
