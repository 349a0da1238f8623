// Stand-in for the host type com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper:
// the search sort that a CQL field handler gives for ORDER BY.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

public class V2SearchSortWrapper implements FieldOrder {

    private final SearchSort sort;

    public V2SearchSortWrapper(SearchSort sort) {
        this.sort = sort;
    }

    public SearchSort getSort() {
        return sort;
    }

    public static SearchSort.Order convertOrder(OrderDirection direction) {
        return direction == OrderDirection.DESC ? SearchSort.Order.DESCENDING : SearchSort.Order.ASCENDING;
    }
}
