/*
 * Builds a document report of a user's outstanding actions from one page of CQL search results.
 * The user key is cut out of the query text and resolved to a user, and the document actions
 * service turns the page into action search results for that user. The pending approvals and tasks
 * from those results are then grouped by the content they belong to. build drives the whole path,
 * and the component keeps no per-request state beyond its two injected collaborators. Each group
 * pairs one ContentData with the list of its action details, and the pagination numbers are copied
 * from the search page as they are.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.documentActions.rest.model.ActionReport;
import com.brineren.confluence.documentActions.rest.model.DocumentActionsReport;
import com.brineren.confluence.documentActions.services.DocumentActionsServiceImpl;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.PendingApprovals;
import com.brineren.confluence.workflow.restv2.model.documentreport.ActionsReportDetail;
import com.brineren.confluence.workflow.restv2.model.documentreport.ContentData;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, since this package holds several DocumentReportBuilder
 * beans.
 */
@Component("actionsReportBuilder")
public class ActionsReportBuilder implements DocumentReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(ActionsReportBuilder.class);

    private final DocumentActionsServiceImpl documentActionsService;
    private final UserAccessor userAccessor;

    public ActionsReportBuilder(DocumentActionsServiceImpl documentActionsService, @ComponentImport UserAccessor userAccessor) {
        this.documentActionsService = documentActionsService;
        this.userAccessor = userAccessor;
    }

    @Override
    public DocumentReport build(final SearchPageResponse<SearchResult> searchResults) {
        DocumentReport documentReport = new DocumentReport();

        try {
            // The user key is the text between the first `userKeyList IN ("` and the next `")`, so
            // a query ending in userKeyList IN ("k1") yields k1. StringUtils returns null when
            // either marker is absent.
            String userKey = StringUtils.substringBetween(
                    searchResults.getCqlQuery(),
                    "userKeyList IN (\"",
                    "\")"
            );

            // The resolved user and the whole search page go to the service together, and its
            // result is flattened by processDocumentActions into plain action lists.
            DocumentActionsReport documentActions = processDocumentActions(
                    documentActionsService.buildDocumentActionsSearchResultFrom(
                            searchResults,
                            userAccessor.getUserByKey(new UserKey(userKey)
                            )
                    )
            );

            setPaginationMetadata(searchResults, documentReport);
            // Keyed by content id, so all actions on the same content end up in one
            // WorkflowsReportData; the first action seen for an id creates the entry and supplies
            // its ContentData.
            Map<Long, WorkflowsReportData> workflowsReportDataMap = new HashMap<>();

            documentActions.getDocumentActions().forEach(documentAction -> {
                        WorkflowsReportData workflowsReportData = workflowsReportDataMap.computeIfAbsent(
                                documentAction.getContentDetails().getId(),
                                id -> {
                                    WorkflowsReportData newData = new WorkflowsReportData();
                                    newData.setContentData(createContentData(documentAction));
                                    newData.setActions(new ArrayList<>());
                                    return newData;
                                }
                        );

                        // Actions inside one group keep their flattened order, which puts pending
                        // approvals before pending tasks for each search result.
                        workflowsReportData.getActions().add(createActionDetail(documentAction));
                    }
            );

            // The group list follows HashMap iteration order, which is unrelated to the order of
            // the search results.
            documentReport.setWorkflowsReportList(new ArrayList<>(workflowsReportDataMap.values()));
        } catch (Exception ex) {
            log.warn("Could not be able to parse report data from CQL response {} ", searchResults, ex);
            throw new IllegalStateException("Could not be able to parse report data from CQL response", ex);
        }

        return documentReport;
    }

    /**
     * Limit and start echo the page request, size is the number of results on this page, and
     * totalSize is the total the search reports.
     */
    private void setPaginationMetadata(
            SearchPageResponse<SearchResult> searchResults,
            DocumentReport documentReport
    ) {
        documentReport.setLimit(searchResults.getPageRequest().getLimit());
        documentReport.setStart(searchResults.getPageRequest().getStart());
        documentReport.setSize(searchResults.size());
        documentReport.setTotalSize(searchResults.totalSize());
    }

    /**
     * Each ActionsSearchResult becomes one list, approvals first and then tasks, and each list is
     * added to the output; a result with neither still yields an empty list.
     */
    private DocumentActionsReport processDocumentActions(DocumentActionsSearchResult documentActionsInput) {
        DocumentActionsReport documentActionsOutput = new DocumentActionsReport();

        for (ActionsSearchResult actionResult : documentActionsInput.getActionsSearchResults()) {
            List<ActionReport> actionsOutput = new ArrayList<>();

            actionsOutput.addAll(actionResult.getPendingApprovals());
            actionsOutput.addAll(actionResult.getPendingTasks());

            documentActionsOutput.addDocumentActions(actionsOutput);
        }

        return documentActionsOutput;
    }

    private ContentData createContentData(ActionReport documentAction) {
        ActionReport.ContentDetails contentDetails = documentAction.getContentDetails();

        ContentData contentData = new ContentData();
        contentData.setTitle(contentDetails.getTitle());
        contentData.setId(contentDetails.getId());
        contentData.setType(contentDetails.getType());
        contentData.setSpaceTitle(contentDetails.getSpaceName());
        contentData.setUrl(contentDetails.getUrl());

        return contentData;
    }

    /**
     * Copies the fields every action shares through the builder. Only PendingApprovals carries a
     * condition flag, so for other action types hasCondition keeps whatever value the builder
     * leaves.
     */
    private ActionsReportDetail createActionDetail(ActionReport documentAction) {
        ActionsReportDetail reportDetail = ActionsReportDetail.builder()
                .id(documentAction.getId())
                .type(documentAction.getType())
                .name(documentAction.getName())
                .details(documentAction.getDetails())
                .dueDate(documentAction.getDueDate())
                .assignmentDate(documentAction.getAssignmentDate())
                .assignerDetails(documentAction.getAssignerDetails())
                .build();

        if (documentAction instanceof PendingApprovals) {
            reportDetail.setHasCondition(
                    ((PendingApprovals) documentAction).isHasCondition()
            );
        }

        return reportDetail;
    }
}
