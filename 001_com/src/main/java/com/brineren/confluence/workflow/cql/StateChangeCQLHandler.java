/*
 * Exposes the indexed "statechanged" field as a date-range CQL field. The base handler builds
 * range queries through the helper's builder for that field and sorts on the same field, comparing
 * its indexed values as strings.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class StateChangeCQLHandler extends AbstractDateRangeFieldHandler {
    public StateChangeCQLHandler()
    {
        super("statechanged");
    }

    @Override
    protected SearchSort getSearchSort(SearchSort.Order order)
    {
        return new FieldSort(
                "statechanged",
                SearchSort.Type.STRING,
                order
        );
    }

    @Override
    protected DateRangeQuery.Builder newDateRangeBuilder()
    {
        return DateRangeQueryHelper.createDateRangeQueryBuilder("statechanged");
    }
}
