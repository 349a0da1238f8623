/*
 * Handles the CQL date field lastworkflowactivity on top of the library's date-range handler,
 * supplying a sort on that index field and a range-query builder for it.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class LastWorkflowActivityCQLHandler extends AbstractDateRangeFieldHandler {

	protected LastWorkflowActivityCQLHandler() {
        super("lastworkflowactivity");
    }

    @Override
    protected SearchSort getSearchSort(SearchSort.Order order) {
        // The field is sorted as a long value in the order the caller requests.
        return new FieldSort("lastworkflowactivity", SearchSort.Type.LONG, order);
    }

    @Override
    protected DateRangeQuery.Builder newDateRangeBuilder() {
        // Returns null when the reflective lookup in DateRangeQueryHelper fails.
        return DateRangeQueryHelper.createDateRangeQueryBuilder("lastworkflowactivity");
    }

}
