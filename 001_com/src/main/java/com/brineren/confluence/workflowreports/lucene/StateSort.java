/*
 * Sorts search results by the "pagestateName" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class StateSort extends AbstractSort
{
    static public final String KEY = "pagestateName";

    static public final StateSort ASCENDING = new StateSort(SearchSort.Order.ASCENDING);
    static public final StateSort DESCENDING = new StateSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT reuses DESCENDING, so taking the default orders state names descending.
     */
    static public final StateSort DEFAULT = DESCENDING;

    public StateSort(SearchSort.Order order) {
        super(KEY, order);
    }
}
