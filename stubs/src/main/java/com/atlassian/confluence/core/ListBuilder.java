// Stand-in for the host type com.atlassian.confluence.core.ListBuilder: results that are fetched a range at a time.
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.List;

public class ListBuilder<T> {
    private final List<T> all;

    public ListBuilder(List<T> all) { this.all = all; }

    /** The results from startIndex, at most maxResults of them. */
    public List<T> getRange(int startIndex, int maxResults) {
        int from = Math.min(Math.max(startIndex, 0), all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(maxResults, 0))));
    }

    public int getAvailableSize() { return all.size(); }
}
