/*
 * Sorts search results by the "nextexpiration" key, offering shared ascending and descending
 * instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class StateExpirationSort extends AbstractSort
{
    static public final String KEY = "nextexpiration";

    static public final StateExpirationSort ASCENDING = new StateExpirationSort(SearchSort.Order.ASCENDING);
    static public final StateExpirationSort DESCENDING = new StateExpirationSort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT is the DESCENDING instance itself, so code taking the default sorts in descending
     * order by this key.
     */
    static public final StateExpirationSort DEFAULT = DESCENDING;

    public StateExpirationSort(SearchSort.Order order) {
        super(KEY, order);
    }
}
