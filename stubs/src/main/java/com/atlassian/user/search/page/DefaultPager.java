// Stand-in for the host type com.atlassian.user.search.page.DefaultPager: a Pager over a list, all on one page.
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultPager<T> implements Pager<T> {
    private final List<T> items;
    private boolean consumed;

    public DefaultPager(List<T> items) { this.items = new ArrayList<>(items); }

    @Override public List<T> getCurrentPage() { return consumed ? List.of() : items; }
    @Override public void nextPage() { consumed = true; }
    @Override public boolean onLastPage() { return true; }
    @Override public boolean isEmpty() { return items.isEmpty(); }
    @Override public Iterator<T> iterator() { return items.iterator(); }
}
