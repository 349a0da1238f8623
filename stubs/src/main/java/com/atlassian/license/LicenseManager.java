// Stand-in for the host type com.atlassian.license.LicenseManager: the host's own licences; it holds none, so every
// look-up answers no licence (null).
package com.atlassian.license;

public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance() { return INSTANCE; }

    public License getLicense(String applicationName) { return null; }
}
