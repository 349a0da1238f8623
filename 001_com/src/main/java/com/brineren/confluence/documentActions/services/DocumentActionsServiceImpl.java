/*
 * Turns a page of Confluence content search results into a report of pending document actions for
 * one user. The constructor builds a fixed, ordered list of three mappers, two of which share one
 * Jackson ObjectMapper. For each content result, the service reads the metadata "properties" map
 * and hands every property entry to each mapper in turn, and the mappers fill one
 * ActionsSearchResult for that content. Paging numbers are copied from the search response, so the
 * report pages the same way the search did. buildSearchQuery is the separate step that ties a
 * query to the logged-in user.
 */
package com.brineren.confluence.documentActions.services;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActions.mappers.ContentActionMapper;
import com.brineren.confluence.documentActions.mappers.DocumentActionsMapper;
import com.brineren.confluence.documentActions.mappers.PendingApprovalsMapper;
import com.brineren.confluence.documentActions.mappers.TasksMapper;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentActionsServiceImpl implements DocumentActionsService {

    private static final Logger log = LoggerFactory.getLogger(DocumentActionsServiceImpl.class);
    /**
     * Filled once in the constructor and not changed afterwards; for each property entry the
     * mappers run in this order against the same ActionsSearchResult, so their writes land in this
     * order.
     */
    private final List<DocumentActionsMapper> mappers;

    public DocumentActionsServiceImpl(final ApprovalAccessor approvalAccessor,
                                      final PageManager pageManager,
                                      final StateService stateService,
                                      final UserAccessor userAccessor,
                                      final BootstrapManager bootstrapManager,
                                      final WorkflowsFeatureManager workflowsFeatureManager,
                                      final ComalaI18nBean comalaI18nBean) {

        // One instance shared by the two mappers that take a JSON mapper, rather than one per
        // mapper.
        final ObjectMapper jsonMapper = new ObjectMapper();

        this.mappers = new ArrayList<>();
        this.mappers.add(new ContentActionMapper(pageManager));
        this.mappers.add(new PendingApprovalsMapper(jsonMapper, approvalAccessor, pageManager, stateService, userAccessor));
        this.mappers.add(new TasksMapper(jsonMapper, pageManager, userAccessor, bootstrapManager, workflowsFeatureManager, comalaI18nBean));
    }

    @Override
    public SearchQuery buildSearchQuery(final int page, final int limit, final String sortingFields, final String sortingOrder, final String type) {

        // The user key comes from the thread's authenticated user and is dereferenced at once, so
        // this needs a logged-in user on the calling thread.
        final String userKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
        final SearchQuery.Builder searchBuilder = new SearchQuery.Builder()
                .withStart(page)
                .withPageLimit(limit)
                .withSortingFields(sortingFields)
                .withSortingOrder(sortingOrder)
                .withTypes(type)
                .withUserkey(userKey);

        return searchBuilder.build();
    }

    @Override
    public DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(final SearchPageResponse<SearchResult> searchResults) {
        // Delegates with the thread's current user, who is passed to every mapper as the user
        // whose actions are collected.
        return buildDocumentActionsSearchResultFrom(searchResults, AuthenticatedUserThreadLocal.get());
    }

    /**
     * The pending actions of the given user (rather than of the current one) in the search results.
     */
    public DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(final SearchPageResponse<SearchResult> searchResults,
                                                                            final ConfluenceUser currentUser) {
        final DocumentActionsSearchResult documentResult = initializeDocumentReport(searchResults);

        // One ActionsSearchResult per search result, added even when it stays empty, so the
        // actions list keeps the count and order of the results page.
        for (SearchResult result : searchResults) {
            // Unchecked casts: each entity is assumed to be a Content, and its "properties"
            // metadata, when present, is assumed to map property names to JSON content properties.
            final Content contentEntity = (Content) result.getEntity();
            final Map<String, JsonContentProperty> metadataProperties = (Map<String, JsonContentProperty>) contentEntity.getMetadata().get("properties");
            final ActionsSearchResult actionsSearchResult = new ActionsSearchResult();

            applyJsonMappers(mappers, currentUser, contentEntity, metadataProperties, actionsSearchResult);

            documentResult.getActionsSearchResults().add(actionsSearchResult);
        }
        return documentResult;
    }

    private void applyJsonMappers(final List<DocumentActionsMapper> mappers,
                                  final ConfluenceUser currentUser,
                                  final Content contentEntity,
                                  final Map<String, JsonContentProperty> metadataProperties,
                                  final ActionsSearchResult actionsSearchResult) {
        // A missing properties map is only logged; the caller still adds this content's
        // ActionsSearchResult, left empty.
        if (Objects.isNull(metadataProperties)) {
            log.warn("the metadataProperties parameter should contain values but it's null.");
        } else {
            // Every mapper sees every property entry, so a content with 2 properties and the 3
            // mappers makes 6 map calls.
            for (final Map.Entry<String, JsonContentProperty> propertyNamePropertyDataEntry : metadataProperties.entrySet()) {
                mappers.forEach(mapper -> mapper.map(actionsSearchResult, currentUser, contentEntity, propertyNamePropertyDataEntry));
            }
        }
    }

    private DocumentActionsSearchResult initializeDocumentReport(final SearchPageResponse<SearchResult> searchResults) {
        final DocumentActionsSearchResult documentActionsResult = new DocumentActionsSearchResult();
        // Start and limit come from the request, size is the number of results on this page, and
        // totalSize is the count across all pages; for example, start 20, limit 10 and 4 results
        // on the last page of 24 give size 4 and totalSize 24.
        documentActionsResult.setStart(searchResults.getPageRequest().getStart());
        documentActionsResult.setLimit(searchResults.getPageRequest().getLimit());
        documentActionsResult.setSize(searchResults.size());
        documentActionsResult.setTotalSize(searchResults.totalSize());
        return documentActionsResult;
    }
}
