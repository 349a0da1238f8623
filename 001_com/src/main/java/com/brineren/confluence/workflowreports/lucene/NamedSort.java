/*
 * Sorts by any key the caller supplies, in the given order, handing both unchanged to
 * AbstractSort.
 */
package com.brineren.confluence.workflowreports.lucene;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class NamedSort extends AbstractSort {

    public NamedSort(final String key, SearchSort.Order order) {
        super(key, order);
    }
}
