// Stand-in for the host type com.atlassian.confluence.api.model.pagination.PageResponse: one page of results and
// whether more follow.
package com.atlassian.confluence.api.model.pagination;

import java.util.Iterator;
import java.util.List;

public class PageResponse<T> implements Iterable<T> {
    private final List<T> results;
    private final boolean hasMore;
    private final PageRequest pageRequest;

    public PageResponse(List<T> results, boolean hasMore, PageRequest pageRequest) {
        this.results = results;
        this.hasMore = hasMore;
        this.pageRequest = pageRequest;
    }
    public List<T> getResults() { return results; }
    public boolean hasMore() { return hasMore; }
    public PageRequest getPageRequest() { return pageRequest; }
    public int size() { return results.size(); }
    public boolean isEmpty() { return results.isEmpty(); }
    public T get(int index) { return results.get(index); }
    @Override public Iterator<T> iterator() { return results.iterator(); }
}
