/*
 * Builds the approvals report. It searches one page of content that has both a workflow and an
 * approval, optionally narrowed by the caller's CQL, and expands the properties the builder reads.
 * After the build it prunes each workflow's approvals list in place. When the query text names
 * approval names or states, or pending approvers, only approvals matching values found in that
 * text stay. The pruning compares plain substrings of the final CQL string, so it needs the exact
 * string the search ran with.
 */
package com.brineren.confluence.workflowreports.service;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.documentReport.DocumentReportBuilder;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlFilterParameter;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("approvalsReportService")
public class ApprovalsReportService implements DocumentReportService {
    /**
     * Both conditions are always present, so even a blank cql returns only content that has a
     * workflow and an approval.
     */
    public static final String BASIC_CQL_PARAMETER = CqlFilterParameter.HAS_WORKFLOW.getCqlField() + " = true AND " +
            CqlFilterParameter.HAS_APPROVAL.getCqlField() + " = true " ;
    private static final List<String> EXPAND = Arrays.asList("content.metadata.properties.comalaworkflows",
            "content.history.lastUpdated",
            "content.metadata.properties.comalaworkflowspendingapprovers",
            "content.metadata.properties.comalaworkflowsfinishedapprovers",
            "content.metadata.properties.comalaworkflowslastfinalversionapprovers",
            "content.metadata.properties.comalaworflowscurrentmodelversion",
            "content.metadata.properties.comalaworkflowsapprovals",
            "content.space");

    private final CQLSearchService cqlSearchService;
    private final DocumentReportBuilder documentReportBuilder;

    public ApprovalsReportService(@ComponentImport CQLSearchService cqlSearchService,
                                  @Qualifier("documentReportBuilder") DocumentReportBuilder documentReportBuilder) {
        this.cqlSearchService = cqlSearchService;
        this.documentReportBuilder = documentReportBuilder;
    }


    @Override
    public DocumentReport generateDocumentReport(final String cql, final int start ,final int limit) {
        String cqlSearch = BASIC_CQL_PARAMETER;
        // The caller's condition goes inside parentheses, with its ORDER BY after them.
        if (StringUtils.isNotBlank(cql)) {
            cqlSearch = cqlSearch + "AND " + CqlInnerGroup.ofCondition(cql);
        }
        final SearchPageResponse<SearchResult> search = cqlSearchService.search(cqlSearch, SearchOptions.buildDefault(),
                new SimplePageRequest(start, limit),
                CQLExpansionParser.parse(StringUtils.join(EXPAND, ",")));
        DocumentReport documentReport = documentReportBuilder.build(search);
        // Gets the same cqlSearch string the search used, since the filter reads field names and
        // values back out of it.
        filterCQLReportData(documentReport, cqlSearch);
        return documentReport;
    }

    /**
     * Decides what to prune from the query text alone, not from parsed CQL. A check is on when its
     * CQL field name occurs anywhere in the string.
     */
    private void filterCQLReportData(DocumentReport documentReport, String cqlSearch) {
        // An empty page has nothing to prune.
        if(documentReport.getWorkflowsReportList().isEmpty()){
            return ;
        }
        // Any one of the three approval name and state fields turns on the review check.
        boolean hasReviewFilter = cqlSearch.contains(CqlFilterParameter.PENDING_APPROVAL_NAME.getCqlField())
                || cqlSearch.contains(CqlFilterParameter.APPROVED_APPROVAL_NAME.getCqlField())
                || cqlSearch.contains(CqlFilterParameter.REJECTED_APPROVAL_NAME.getCqlField());
        boolean hasAssigneeFilter = cqlSearch.contains(CqlFilterParameter.PENDING_APPROVAL_USER.getCqlField());

        if (!hasReviewFilter && !hasAssigneeFilter) {
            return ;
        }
        // An approval stays only if it passes every check that is on. removeIf changes the lists
        // held by the report being returned.
        documentReport.getWorkflowsReportList().forEach(workflowsReportData ->
                workflowsReportData.getApprovals().removeIf(userApprovalContent -> {
                    if (hasReviewFilter) {
                        // An approval is kept when either its name or its status occurs in the
                        // query text. So if only the name is present, the approval stays whatever
                        // its status is.
                        if (!cqlSearch.contains(userApprovalContent.name) && !cqlSearch.contains(userApprovalContent.status)) {
                            return true;
                        }
                    }
                    // With the assignee check on, this result alone decides the approval's fate.
                    // It is removed only when no pending approver and no completed approver has a
                    // user key occurring in the query text.
                    if (hasAssigneeFilter) {
                        return userApprovalContent.pendingApprovers
                                .stream()
                                .noneMatch(pendingApprover -> cqlSearch.contains(pendingApprover.userKeyProperty))
                                && userApprovalContent.completed
                                .stream()
                                .noneMatch(completedApprover -> cqlSearch.contains(completedApprover.user.userKeyProperty));
                    }
                    // Reached only when the review check passed or was off and the assignee check
                    // is off.
                    return false;
                })
        );

    }
}
