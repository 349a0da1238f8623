/*
 * Exposes the indexed "nextexpiration" field as a date-range CQL field, building range queries
 * through the shared helper. Sorting compares the field's values as longs, so ordering is numeric
 * rather than by text.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class StateExpiryCQLHandler extends AbstractDateRangeFieldHandler {

    protected StateExpiryCQLHandler() {
        super("nextexpiration");
    }

    @Override
    protected SearchSort getSearchSort(SearchSort.Order order) {
        return new FieldSort(
                "nextexpiration",
                SearchSort.Type.LONG,
                order
        );
    }

    @Override
    protected DateRangeQuery.Builder newDateRangeBuilder() {
        return DateRangeQueryHelper.createDateRangeQueryBuilder("nextexpiration");
    }
}
