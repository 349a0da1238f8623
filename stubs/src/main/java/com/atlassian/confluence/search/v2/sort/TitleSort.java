// Stand-in for the host type com.atlassian.confluence.search.v2.sort.TitleSort: by content title.
package com.atlassian.confluence.search.v2.sort;

public class TitleSort extends AbstractSort {
    public TitleSort(Order order) {
        super("title", order);
    }
}
