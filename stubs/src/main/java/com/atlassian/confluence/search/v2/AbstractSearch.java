// Stand-in for the host type com.atlassian.confluence.search.v2.AbstractSearch: a search on some indexes with a
// query, sort and window of results.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.lucene.SearchIndex;

import java.util.EnumSet;

public abstract class AbstractSearch implements ISearch {
    private final EnumSet<SearchIndex> indices;
    private final SearchQuery query;
    private final SearchSort sort;
    private final SearchFilter searchFilter;
    private final int startOffset;
    private final int limit;

    protected AbstractSearch(EnumSet<SearchIndex> indices, SearchQuery query, SearchSort sort, SearchFilter searchFilter,
                             ResultFilter resultFilter) {
        this(indices, query, sort, searchFilter, 0, 0);
    }

    protected AbstractSearch(EnumSet<SearchIndex> indices, SearchQuery query, SearchSort sort, SearchFilter searchFilter,
                             int startOffset, int limit) {
        this.indices = indices;
        this.query = query;
        this.sort = sort;
        this.searchFilter = searchFilter;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQuery getQuery() { return query; }

    public SearchSort getSort() { return sort; }

    public int getStartOffset() { return startOffset; }

    public int getLimit() { return limit; }
}
