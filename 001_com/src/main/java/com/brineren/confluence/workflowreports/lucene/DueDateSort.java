/*
 * Sorts search results by the "earliestTaskDueDate" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class DueDateSort extends AbstractSort
{
    static public final String KEY = "earliestTaskDueDate";

    static public final DueDateSort ASCENDING = new DueDateSort(SearchSort.Order.ASCENDING);
    static public final DueDateSort DESCENDING = new DueDateSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT points at the same DESCENDING instance, so choosing the default gives descending
     * order by that key.
     */
    static public final DueDateSort DEFAULT = DESCENDING;

    public DueDateSort(SearchSort.Order order) {
        super(KEY, order);
    }
}
