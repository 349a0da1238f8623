// Stand-in for the vendor type net.customware.confluence.reporting.ReportException (Reporting app):
// a report could not be built.
package net.customware.confluence.reporting;

public class ReportException extends Exception {

}
