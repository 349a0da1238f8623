/*
 * Sorts search results by the "lastworkflowactivity" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class WorkflowLastActivitySort extends AbstractSort {
    static public final WorkflowLastActivitySort ASCENDING = new WorkflowLastActivitySort(SearchSort.Order.ASCENDING);
    static public final WorkflowLastActivitySort DESCENDING = new WorkflowLastActivitySort(SearchSort.Order.DESCENDING);
    static public final WorkflowLastActivitySort DEFAULT = DESCENDING;

    /**
     * Declared after the instances but still seen by their constructors, because a static final
     * String set from a literal is a compile-time constant and is not read as null.
     */
    static public final String KEY = "lastworkflowactivity";

    public WorkflowLastActivitySort(SearchSort.Order order) {
        super(KEY, order);
    }
}
