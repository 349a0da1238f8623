// Stand-in for the host type com.atlassian.confluence.search.v2.sort.ModifiedSort: by date of last change.
package com.atlassian.confluence.search.v2.sort;

public class ModifiedSort extends AbstractSort {
    public ModifiedSort(Order order) {
        super("modified", order);
    }
}
