// Stand-in for the host type com.atlassian.confluence.license.LicenseService: the licence of Confluence itself. The
// host has none to show; apps only hand the service on.
package com.atlassian.confluence.license;

import standin.HostService;

@HostService({"licenseService"})
public class LicenseService {
}
