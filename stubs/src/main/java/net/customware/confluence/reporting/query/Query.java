// Stand-in for the vendor type net.customware.confluence.reporting.query.Query (Reporting app): finds
// the items of a report.
package net.customware.confluence.reporting.query;

import java.util.List;

public interface Query<T> {
    Class<T> getValueType();

    List<T> execute() throws QueryException;
}
