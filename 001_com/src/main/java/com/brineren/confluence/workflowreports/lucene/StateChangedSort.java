/*
 * Sorts search results by the "statechanged" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class StateChangedSort extends AbstractSort
{
    static public final String KEY = "statechanged";

    static public final StateChangedSort ASCENDING = new StateChangedSort(SearchSort.Order.ASCENDING);
    static public final StateChangedSort DESCENDING = new StateChangedSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT aliases DESCENDING, so the default order is descending, and identity checks against
     * either constant see one object.
     */
    static public final StateChangedSort DEFAULT = DESCENDING;

    public StateChangedSort(SearchSort.Order order) {
        super(KEY, order);
    }
}
