/*
 * Sorts search results by the "workflowname" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class WorkflowNameSort extends AbstractSort
{
    static public final WorkflowNameSort ASCENDING = new WorkflowNameSort(SearchSort.Order.ASCENDING);
    static public final WorkflowNameSort DESCENDING = new WorkflowNameSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT reuses DESCENDING. The key is a literal in the constructor, with no KEY constant for
     * callers to share.
     */
    static public final WorkflowNameSort DEFAULT = DESCENDING;

    public WorkflowNameSort(SearchSort.Order order) {
        super("workflowname", order);
    }
}
