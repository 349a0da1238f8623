/*
 * Builds an approval report by running a CQL search limited to content that has a workflow and an
 * approval. Each search result is expanded with several workflow metadata properties, its space
 * and its last-update history. The document report service turns the page of results into a
 * report. That report's approval lists are then pruned in place, using plain text matches against
 * the final query string.
 */
package com.brineren.confluence.workflowreports.service;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.brineren.confluence.workflow.documentReport.DocumentReportService;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.UserApprovalContent;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlFilterParameter;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ApprovalDocumentReportServiceImpl implements ApprovalDocumentReportService {

    /**
     * The trailing space matters because the user condition is appended as "AND ..." with no
     * leading space.
     */
    public static final String BASIC_CQL_PARAMETER = CqlFilterParameter.HAS_WORKFLOW.getCqlField() + " = true"
            + " AND " + CqlFilterParameter.HAS_APPROVAL.getCqlField() + " = true ";

    /**
     * These paths are joined with commas and parsed into the expansions requested for every search
     * result.
     */
    private static final List<String> EXPAND = Arrays.asList(
            "content.metadata.properties.comalaworkflows",
            "content.history.lastUpdated",
            "content.metadata.properties.comalaworkflowspendingapprovers",
            "content.metadata.properties.comalaworkflowsfinishedapprovers",
            "content.metadata.properties.comalaworkflowslastfinalversionapprovers",
            "content.metadata.properties.comalaworflowscurrentmodelversion",
            "content.metadata.properties.comalaworkflowsapprovals",
            "content.space");

    private final CQLSearchService cqlSearchService;
    private final DocumentReportService documentReportService;


    public ApprovalDocumentReportServiceImpl(CQLSearchService cqlSearchService, DocumentReportService documentReportService) {
        this.cqlSearchService = cqlSearchService;
        this.documentReportService = documentReportService;
    }

    @Override
    public DocumentReport generateDocumentReport(String cql, int start, int limit) {
        String cqlSearch = BASIC_CQL_PARAMETER;
        // Blank or null cql searches with the base filter alone. For example, "space = DOC" gives
        // "... = true AND (space = DOC)"; an ORDER BY stays after the parentheses.
        if (StringUtils.isNotBlank(cql)) {
            cqlSearch += "AND " + CqlInnerGroup.ofCondition(cql);
        }

        // start and limit go unchanged into the page request, and the search uses default options.
        SearchPageResponse<SearchResult> search = cqlSearchService.search(
                cqlSearch,
                SearchOptions.buildDefault(),
                new SimplePageRequest(start, limit),

                ExpansionsParser.parse(StringUtils.join(EXPAND, ",")));

        DocumentReport documentReport = documentReportService.buildDocumentReportModelFromCqlResponse(search);
        // Filtering must come after the report is built because it edits the approval lists inside
        // that report; the same combined query string is used, so the base filter text is part of
        // what gets matched.
        filterCQLReportData(documentReport, cqlSearch);
        return documentReport;
    }

    // Removes approvals that don't match the approval name/status or assignee filters found in the CQL
    private void filterCQLReportData(DocumentReport documentReport, String cqlSearch) {

        // An empty report has nothing to prune.
        if (documentReport.getWorkflowsReportList().isEmpty()) {
            return;
        }

        // Filters are detected by substring search for the field names anywhere in the query, not
        // by parsing the CQL.
        boolean hasReviewFilter = cqlSearch.contains(CqlFilterParameter.PENDING_APPROVAL_NAME.getCqlField())
                || cqlSearch.contains(CqlFilterParameter.APPROVED_APPROVAL_NAME.getCqlField())
                || cqlSearch.contains(CqlFilterParameter.REJECTED_APPROVAL_NAME.getCqlField());

        boolean hasAssigneeFilter = cqlSearch.contains(CqlFilterParameter.PENDING_APPROVAL_USER.getCqlField());

        // If the query uses neither kind of filter, every approval is kept.
        if (!hasReviewFilter && !hasAssigneeFilter) {
            return;
        }

        // An approval is removed if either check fails. The review check fails when neither its
        // name nor its status appears in the query text. The assignee check fails when no pending
        // approver's user key and no completed approver's user key appears. For example, with only
        // the assignee filter and key "u1" in the query, an approval whose sole pending approver
        // is "u2" and that has no completed approvers is removed. removeIf needs modifiable
        // approval lists.
        documentReport.getWorkflowsReportList().forEach((WorkflowsReportData workflowsReportData) -> workflowsReportData.getApprovals().removeIf(
                (UserApprovalContent userApprovalContent) -> (hasReviewFilter && (!cqlSearch.contains(userApprovalContent.name) && !cqlSearch.contains(userApprovalContent.status)))
                || (hasAssigneeFilter && (userApprovalContent.pendingApprovers.stream().noneMatch((pendingApprover) -> cqlSearch.contains(pendingApprover.userKeyProperty)))
                && (userApprovalContent.completed.stream().noneMatch((completedApprover) -> cqlSearch.contains(completedApprover.user.userKeyProperty))))
        ));
    }

}
