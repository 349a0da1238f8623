/*
 * Contract for report builders that run Confluence searches and turn matched pages into report
 * entries. Each list-producing method takes options, pagination and an EntryCreator callback that
 * expands one page into its entries. createWorkflowStats returns per-state counts instead.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import java.util.List;

/**
 * Implementations of this interfaces specify low level details of the reports using the underlying implementation of Confluence search.
 */
public interface WorkflowReportCreator {

    String ANCESTOR_IDS_KEY = "ancestorIds";
    /**
     * Separates several approval names inside the options' approval name; createApprovalsReport
     * splits on it and trims each part.
     */
    String APPROVALS_SEPARATOR = ",";

    List<WorkflowReportEntry> createStatesReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator value);

    List<WorkflowReportEntry> createApprovalsReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator entryCreator);

    List<WorkflowReportEntry> createDashboardReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator value);

    List<WorkflowReportEntry> createTasksReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator value);

    WorkflowReport createWorkflowStats(WorkflowReportOptions options);

    /**
     * Called once per accepted page. In makeEntries, returning null or an empty list counts the
     * page as discarded and lowers the reported total.
     */
    public interface EntryCreator {
        List<WorkflowReportEntry> makeEntries(AbstractPage page);
    }
}
