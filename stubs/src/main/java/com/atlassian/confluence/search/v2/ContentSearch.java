// Stand-in for the host type com.atlassian.confluence.search.v2.ContentSearch: a search over content.
package com.atlassian.confluence.search.v2;

public class ContentSearch implements ISearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final SearchFilter filter;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter filter, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.filter = filter;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) { this(query, sort, null, startOffset, limit); }

    @Override
    public SearchQuery getQuery() { return query; }

    @Override
    public SearchSort getSort() { return sort; }

    @Override
    public int getStartOffset() { return startOffset; }

    @Override
    public int getLimit() { return limit; }
}
