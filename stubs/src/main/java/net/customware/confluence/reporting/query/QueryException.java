// Stand-in for the vendor type net.customware.confluence.reporting.query.QueryException (Reporting
// app): a report query could not run.
package net.customware.confluence.reporting.query;

public class QueryException extends Exception {

}
