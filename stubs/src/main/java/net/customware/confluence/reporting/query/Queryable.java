// Stand-in for the vendor type net.customware.confluence.reporting.query.Queryable (Reporting app):
// something with a query.
package net.customware.confluence.reporting.query;

public interface Queryable<T> {
    Query<? extends T> getQuery();
}
