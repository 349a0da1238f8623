// Stand-in for the vendor type net.customware.reporting.core.query.QueryException (Reporting app,
// newer package): a report query could not run.
package net.customware.reporting.core.query;

public class QueryException extends Exception {
}
