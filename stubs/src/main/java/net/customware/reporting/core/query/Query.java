// Stand-in for the vendor type net.customware.reporting.core.query.Query (Reporting app, newer
// package): finds the items of a report.
package net.customware.reporting.core.query;

import java.util.List;

public interface Query<T> {
    Class<T> getValueType();

    List<T> execute() throws QueryException;
}
