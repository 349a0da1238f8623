// Stand-in for the host type com.atlassian.confluence.search.v2.sort.AbstractSort: a sort on one index field
// (the key) in an order.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public abstract class AbstractSort implements SearchSort {

    protected final String key;
    protected final Order order;

    protected AbstractSort(String key, Order order) {
        this.key = key;
        this.order = order;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Order getOrder() {
        return order;
    }
}
