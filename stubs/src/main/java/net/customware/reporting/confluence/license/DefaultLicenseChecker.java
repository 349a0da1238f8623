// Stand-in for the vendor type net.customware.reporting.confluence.license.DefaultLicenseChecker (Reporting app): the
// app's licence checker service. The plug-ins here only pass it on to the app's reporter macro; no member is called.
package net.customware.reporting.confluence.license;

@standin.HostService({"reportingLicenseChecker"})
public class DefaultLicenseChecker implements LicenseChecker {
}
