// Stand-in for the host type com.atlassian.license.LicenseType: the kind of the host's own licence.
package com.atlassian.license;

public class LicenseType {
    private final String newLicenseTypeName;

    public LicenseType(String newLicenseTypeName) { this.newLicenseTypeName = newLicenseTypeName; }

    public String getNewLicenseTypeName() { return newLicenseTypeName; }

    public String getDescription() { return newLicenseTypeName; }
}
