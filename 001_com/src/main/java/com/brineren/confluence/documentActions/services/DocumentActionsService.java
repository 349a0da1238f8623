package com.brineren.confluence.documentActions.services;

import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;

/**
 * Finds the pending approvals and tasks of a user: builds the search and turns its results into
 * the actions report.
 */
public interface DocumentActionsService {

    SearchQuery buildSearchQuery(int page, int limit, String sortingFields, String sortingOrder, String type);

    DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(SearchPageResponse<SearchResult> searchResults);

    DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(SearchPageResponse<SearchResult> searchResults, ConfluenceUser currentUser);
}
