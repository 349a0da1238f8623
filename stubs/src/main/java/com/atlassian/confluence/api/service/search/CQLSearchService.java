// Stand-in for the host type com.atlassian.confluence.api.service.search.CQLSearchService: runs CQL queries.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;

public interface CQLSearchService {

    SearchPageResponse<SearchResult> search(String cql, SearchOptions options, PageRequest pageRequest, Expansion... expansions);

    PageResponse<Content> searchContent(String cql, PageRequest pageRequest, Expansion... expansions);

    int countContent(String cql);
}
