/*
 * Builds the rows of a workflow task export. createReport turns the report options and request
 * parameters into a CQL query and passes it, with start 0 and a page size, to
 * TaskDocumentReportService. The returned DocumentReport is flattened into
 * ExportWorkflowTaskReportEntry rows: each result is loaded as a page through PageManager, and
 * each of its pending and completed tasks becomes one row. All rows are then sorted by page title.
 * A WorkflowException while querying or building rows yields an empty list.
 */
package com.brineren.confluence.workflowreports.manager.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.TaskReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflowreports.model.ExportWorkflowTaskReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;
import com.brineren.confluence.workflowreports.service.TaskDocumentReportService;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExportTaskReport implements WorkflowTaskReportManager {

    private static final Logger log = LoggerFactory.getLogger(ExportTaskReport.class);
    /**
     * Page size used when the options give a blank number of items per page.
     */
    private static final int LIMIT = 20;
    /**
     * Base condition that every query starts with; each optional filter is appended to it with
     * AND.
     */
    private static final String REPORT_CQL_FILTER = "awphasworkflow=true";
    /**
     * Key in the parameters map whose value, when not blank, is added as the report's own CQL
     * condition.
     */
    private static final String CQL_QUERY_PARAM = "cqlQuery";

    private final PageManager pageManager;
    private final TaskDocumentReportService taskDocumentReportService;
    private final ComalaI18nBean comalaI18nBean;

    public ExportTaskReport(
            final PageManager pageManager,
            final TaskDocumentReportService taskDocumentReportService,
            final ComalaI18nBean comalaI18nBean
    ) {
        this.pageManager = pageManager;
        this.taskDocumentReportService = taskDocumentReportService;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * Only the first page is fetched, because start is fixed at 0. The page size must be numeric:
     * Integer.parseInt throws NumberFormatException otherwise, and the WorkflowException handler
     * does not catch it.
     */
    @Override
    public List<ExportWorkflowTaskReportEntry> createReport(
            final WorkflowTasksReportOptions options,
            final Map<String, Object> parameters
    ) {
        // The beginning point of the results
        final int start = 0;

        // The numbers of results to return, 20 is the default
        final int limit = StringUtils.isNotBlank(options.getNumberOfItemsPerPage())
                ? Integer.parseInt(options.getNumberOfItemsPerPage()) : LIMIT;

        try {
            final DocumentReport report = this.taskDocumentReportService.generateDocumentReport(
                    this.buildCqlQuery(options, parameters), start, limit);
            return this.buildReport(report);
        } catch (final WorkflowException e) {
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Filters are appended only when they have a value, in this order: report condition, states,
     * workflows, assignee. For example, states Draft and Review with nothing else give
     * awphasworkflow=true AND state IN ("Draft","Review"). The isEmpty checks matter because an
     * empty StringJoiner still yields its prefix and suffix, state IN ("").
     */
    private String buildCqlQuery(
            final WorkflowTasksReportOptions options,
            final Map<String, Object> parameters
    ) throws WorkflowException {
        final StringJoiner stateJoiner = new StringJoiner("\",\"", "state IN (\"", "\")");
        options.getStates().forEach(state -> stateJoiner.add(escapeCqlValue(state)));

        final StringJoiner workflowJoiner = new StringJoiner("\",\"", "workflowname IN (\"", "\")");
        options.getWorkflows().forEach(workflow -> workflowJoiner.add(escapeCqlValue(workflow)));

        String cqlQuery = REPORT_CQL_FILTER;
        // the report's condition inside parentheses, its ORDER BY after them
        cqlQuery = StringUtils.isNotBlank((String) parameters.get(CQL_QUERY_PARAM))
                ? cqlQuery + " AND " + CqlInnerGroup.ofCondition((String) parameters.get(CQL_QUERY_PARAM)) : cqlQuery;
        cqlQuery = !options.getStates().isEmpty()
                ? cqlQuery + " AND " + stateJoiner : cqlQuery;
        cqlQuery = !options.getWorkflows().isEmpty()
                ? cqlQuery + " AND " + workflowJoiner : cqlQuery;
        // The assignee is matched through the CQL field of ActionTypes.TASK, as a one-element IN
        // list.
        cqlQuery = !StringUtils.isBlank(options.getAssignee())
                ? cqlQuery + " AND " + ActionTypes.TASK.getCqlField() + " IN (\"" + escapeCqlValue(options.getAssignee()) + "\")"
                : cqlQuery;

        return cqlQuery;
    }

    /**
     * Backslashes are escaped before double quotes, because the reverse order would double the
     * backslashes just added for the quotes. For example, a"b becomes a\"b. A null value is
     * returned as null, and StringJoiner.add then writes it as the text null.
     */
    private static String escapeCqlValue(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Sorts by page title, ignoring case, in descending order, so apple and Banana come out as
     * Banana, then apple. List.sort is stable, so the rows of one page keep their
     * pending-then-completed order.
     */
    private List<ExportWorkflowTaskReportEntry> buildReport(final DocumentReport results) throws WorkflowException {
        final List<ExportWorkflowTaskReportEntry> report = new ArrayList<>();
        for (final WorkflowsReportData result : results.getWorkflowsReportList()) {
            report.addAll(this.buildEntries(result));
        }
        report.sort(Comparator.comparing(ExportWorkflowTaskReportEntry::getPageTitle, String.CASE_INSENSITIVE_ORDER).reversed());
        return report;
    }

    /**
     * Rows are produced only when the result's hasTasks text is exactly "true". Pending tasks get
     * status Active and come before completed ones with status Completed, and all rows share the
     * page and the result's current state.
     */
    private List<ExportWorkflowTaskReportEntry> buildEntries(final WorkflowsReportData result) throws WorkflowException {
        final AbstractPage page = this.pageManager.getAbstractPage(result.getContentData().getId());
        // A result whose page cannot be loaded gives no rows; the other results are still exported.
        if (page == null) {
            log.warn("There was an error while creating the report: page {} could not be loaded.",
                    result.getContentData().getId());
            return new ArrayList<>();
        }

        final List<ExportWorkflowTaskReportEntry> entries = new ArrayList<>();
        if (result.getHasTasks().equals("true")) {
            if (!result.getTaskReportData().getPendingTasks().isEmpty()) {
                entries.addAll(result.getTaskReportData().getPendingTasks().stream()
                        .map(pendingTask -> buildTask(pendingTask, "Active", page, result.getCurrentState()))
                        .collect(Collectors.toList()));
            }

            if (!result.getTaskReportData().getCompletedTasks().isEmpty()) {
                entries.addAll(result.getTaskReportData().getCompletedTasks().stream()
                        .map(completedTask -> buildTask(completedTask, "Completed", page, result.getCurrentState()))
                        .collect(Collectors.toList()));
            }

            return entries;
        }
        // This empty list is immutable; buildReport only reads it through addAll.
        return Collections.EMPTY_LIST;
    }

    /**
     * A missing assigner or assignee becomes an empty string. Dates stored as 0 count as unset and
     * stay empty; other dates are formatted through TimerUtils.parseDateWithConfluenceDateFormat.
     */
    private ExportWorkflowTaskReportEntry buildTask(
            final TaskReport task,
            final String status,
            final AbstractPage page,
            final String currentState
    ) {
        return ExportWorkflowTaskReportEntry.builder()
                .pageTitle(page.getTitle())
                .pageLink(getBaseUrl() + page.getUrlPath())
                .state(currentState)
                .taskName(task.getName())
                .status(status)
                .assignedBy(task.getAssignedBy() != null ? task.getAssignedBy().getDisplayName() : "")
                .assignmentDate(task.getAssignmentDate() != 0 ?
                        TimerUtils.parseDateWithConfluenceDateFormat(new Date(task.getAssignmentDate())) : "")
                .assignedTo(task.getAssignedTo() != null ? task.getAssignedTo().getDisplayName() : "")
                .dueDate(task.getDueDate() != 0
                        ? TimerUtils.parseDateWithConfluenceDateFormat(new Date(task.getDueDate())) : "")
                .timeSpent(this.getDuration(task.getTimeSpent())).build();
    }

    /**
     * Drops one trailing slash, so base/ becomes base; a blank value is returned unchanged.
     */
    private String getBaseUrl() {
        String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();
        if (StringUtils.isNotBlank(domainName) && domainName.endsWith("/")) {
            domainName = domainName.substring(0, domainName.length() - 1);
        }

        return domainName;
    }

    /**
     * Returns the given duration in milliseconds as localized text in days, hours or less than an hour
     */
    private String getDuration(final long timeInMilis) {
        // Both conversions truncate. 5,400,000 ms (90 minutes) gives 0 days and 1 hour, so the
        // hours text with 1; 180,000,000 ms (50 hours) gives 2 days. Anything under 3,600,000 ms,
        // negative values included, gives the less-than-an-hour text.
        final long days = TimeUnit.MILLISECONDS.toDays(timeInMilis);
        final long hours = TimeUnit.MILLISECONDS.toHours(timeInMilis);
        if (days < 1) {
            return hours < 1
                    ? this.comalaI18nBean.getText("report.task.period.lessThanHour")
                    : this.comalaI18nBean.getText("report.task.period.hours", new Object[]{String.valueOf(hours)});
        }

        return this.comalaI18nBean.getText("report.task.period.days", new Object[]{String.valueOf(days)});
    }

}
