// Stand-in for the vendor type net.customware.reporting.confluence.license.LicenseChecker (Reporting app), which the
// app offers as an OSGi service and hands to its reporter macros. The plug-ins here only pass it on; no member of it
// is called.
package net.customware.reporting.confluence.license;

public interface LicenseChecker {
}
