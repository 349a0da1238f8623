// Stand-in for the host type com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler:
// a CQL date field (=, <, >, ranges): the subclass gives the date range query builder of its index field and
// its sort.
package com.atlassian.confluence.plugins.cql.spi.fields;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.util.Date;

public abstract class AbstractDateRangeFieldHandler extends BaseFieldHandler {

    protected AbstractDateRangeFieldHandler(String fieldName) {
        super(fieldName, true);
    }

    protected abstract SearchSort getSearchSort(SearchSort.Order order);

    protected abstract DateRangeQuery.Builder newDateRangeBuilder();

    /**
     * The query of a clause on this field: from and/or to (null for an open end), bounds included as given.
     */
    public V2SearchQueryWrapper build(Date from, boolean includeFrom, Date to, boolean includeTo) {
        return new V2SearchQueryWrapper(newDateRangeBuilder()
                .fromDate(from).includeFrom(includeFrom)
                .toDate(to).includeTo(includeTo)
                .build());
    }

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        return new V2SearchSortWrapper(getSearchSort(V2SearchSortWrapper.convertOrder(direction)));
    }
}
