// Stand-in for the host type com.atlassian.confluence.api.model.search.SearchPageResponse: one page of CQL search
// results, with the total count and the query that was run.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.List;

public class SearchPageResponse<T> extends PageResponse<T> {
    private final int totalSize;
    private final String cqlQuery;

    public SearchPageResponse(List<T> results, boolean hasMore, PageRequest pageRequest, int totalSize, String cqlQuery) {
        super(results, hasMore, pageRequest);
        this.totalSize = totalSize;
        this.cqlQuery = cqlQuery;
    }
    public int totalSize() { return totalSize; }
    public String getCqlQuery() { return cqlQuery; }
}
