/*
 * Sorts search results by the "lastModifierDisplayName" key, offering shared ascending and
 * descending instances alongside the public constructor.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class ModifiedBySort extends AbstractSort
{
    static public final String KEY = "lastModifierDisplayName";

    static public final ModifiedBySort ASCENDING = new ModifiedBySort(SearchSort.Order.ASCENDING);
    static public final ModifiedBySort DESCENDING = new ModifiedBySort(SearchSort.Order.DESCENDING);
    /**
     * DEFAULT reuses the DESCENDING instance, so taking the default sorts display names in
     * descending order.
     */
    static public final ModifiedBySort DEFAULT = DESCENDING;

    public ModifiedBySort(SearchSort.Order order) {
        super(KEY, order);
    }
}
