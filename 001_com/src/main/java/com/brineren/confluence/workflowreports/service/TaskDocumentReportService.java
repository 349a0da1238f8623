/*
 * Builds the tasks report. It searches one page of content that has a workflow and tasks,
 * optionally narrowed by the caller's CQL, and expands workflow, task, history and space data for
 * the task builder. When the final query text contains the pending-task assignee field, it prunes
 * each workflow's pending and completed task lists in place. It drops every task that has no
 * assignee, or whose assignee's user key does not occur in that text.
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
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("tasksReportService")
public class TaskDocumentReportService implements DocumentReportService {
    /**
     * Both conditions always apply, so a blank cql still returns only content that has a workflow
     * and tasks.
     */
    public static final String BASIC_CQL_PARAMETER = CqlFilterParameter.HAS_WORKFLOW.getCqlField() + " = true AND " +
            CqlFilterParameter.HAS_TASKS.getCqlField() + " = true " ;
    /**
     * Only task data is requested here; approver properties are not expanded.
     */
    private static final List<String> EXPAND = Arrays.asList("content.metadata.properties.comalaworkflows",
            "content.history.lastUpdated",
            "content.metadata.properties.comalaworkflowstasks",
            "content.space");

    private final CQLSearchService cqlSearchService;
    private final DocumentReportBuilder documentReportBuilder;

    public TaskDocumentReportService(@ComponentImport CQLSearchService cqlSearchService,
                                     @Qualifier("taskActionsReportBuilder") DocumentReportBuilder documentReportBuilder) {
        this.cqlSearchService = cqlSearchService;
        this.documentReportBuilder = documentReportBuilder;
    }

    @Override
    public DocumentReport generateDocumentReport(final String cql, final int start, final int limit) {
        String cqlSearch = BASIC_CQL_PARAMETER;
        // The caller's condition goes inside parentheses, with its ORDER BY after them.
        if (StringUtils.isNotBlank(cql)) {
            cqlSearch = cqlSearch + "AND " + CqlInnerGroup.ofCondition(cql);
        }
        final SearchPageResponse<SearchResult> search = cqlSearchService.search(cqlSearch, SearchOptions.buildDefault(),
                new SimplePageRequest(start, limit),
                CQLExpansionParser.parse(StringUtils.join(EXPAND, ",")));
        DocumentReport documentReport =  documentReportBuilder.build(search);
        // Filtering reads values back out of this exact query string, so it must be the one the
        // search ran with.
        filterCQLReportData(documentReport, cqlSearch);
        return documentReport;
    }

    /**
     * Like the approvals filter, this checks the query text by substring rather than by parsing
     * CQL.
     */
    private void filterCQLReportData(DocumentReport documentReport, String cqlSearch) {
        // An empty page has nothing to prune.
        if(documentReport.getWorkflowsReportList().isEmpty()){
            return ;
        }
        // Only the pending-task assignee field turns pruning on, yet the rule is applied to
        // completed tasks too.
        boolean hasAssigneeFilter = cqlSearch.contains(CqlFilterParameter.PENDING_TASK_USER_NAME.getCqlField());

        if (!hasAssigneeFilter) {
            return ;
        }
        documentReport.getWorkflowsReportList().forEach(workflowsReportData -> {
                    // Unassigned tasks are always dropped once the filter is on. The null check
                    // comes first, so userKeyProperty is never read from a null assignee. For
                    // example, with user key abc in the query, a task assigned to abc stays and
                    // one assigned to xyz goes.
                    workflowsReportData.getTaskReportData().getPendingTasks()
                            .removeIf(pendingtaskReport ->
                                            Objects.isNull(pendingtaskReport.getAssignedTo())
                                                    || !cqlSearch.contains(pendingtaskReport.getAssignedTo().userKeyProperty)
                            );
                    // Same rule for completed tasks: one stays only if its assignee's key occurs
                    // in the query text.
                    workflowsReportData.getTaskReportData().getCompletedTasks()
                            .removeIf(completedtaskReport ->
                                            Objects.isNull(completedtaskReport.getAssignedTo())
                                                    || !cqlSearch.contains(completedtaskReport.getAssignedTo().userKeyProperty)
                            );
                }
        );
    }
}
