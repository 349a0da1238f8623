/*
 * Sorts search results by the "statechangedby" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class StateChangedBySort extends AbstractSort
{
    static public final String KEY = "statechangedby";

    static public final StateChangedBySort ASCENDING = new StateChangedBySort(SearchSort.Order.ASCENDING);
    static public final StateChangedBySort DESCENDING = new StateChangedBySort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT is the same object as DESCENDING, so code taking the default sorts in descending
     * order rather than getting a separate instance.
     */
    static public final StateChangedBySort DEFAULT = DESCENDING;

    public StateChangedBySort(SearchSort.Order order) {
        super(KEY, order);
    }
}
