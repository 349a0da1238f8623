/*
 * Sorts search results by the "assignee" key, offering shared ascending and descending instances
 * alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class AssigneeSort extends AbstractSort {
    static public final String KEY = "assignee";

    static public final AssigneeSort ASCENDING = new AssigneeSort(SearchSort.Order.ASCENDING);
    static public final AssigneeSort DESCENDING = new AssigneeSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT is the very DESCENDING object, not a copy, so callers taking the default get
     * descending order.
     */
    static public final AssigneeSort DEFAULT = DESCENDING;

    public AssigneeSort(SearchSort.Order order) {
        super(KEY, order);
    }
}
