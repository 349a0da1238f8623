/*
 * Sort on any index field name in a given order, passing both straight to the library's base sort
 * class.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.AbstractSort;

public class NamedSort extends AbstractSort {
    public NamedSort(String key, SearchSort.Order order) {
        super(key, order);
    }
}
