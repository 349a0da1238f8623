/*
 * Turns the first page of a CQL-based document report into flat export rows. createReport takes
 * the page size from the options, defaulting to LIMIT, and asks the actions report service for
 * results starting at offset 0. It emits one ExportWorkflowActionsReportEntry per action of each
 * result, copying the page title, link and space name from that result and formatting the dates in
 * the Confluence date format. Results with no actions add no rows.
 */
package com.brineren.confluence.workflowreports.manager.actions;

import com.atlassian.confluence.util.GeneralUtil;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.restv2.model.documentreport.ActionsReportDetail;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflowreports.model.ExportWorkflowActionsReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;
import com.brineren.confluence.workflowreports.service.ActionsReportService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Builds the actions export rows, one per pending action, from one CQL search (the report's CQL
 * from the parameters). Only the first page of results is fetched.
 */
@Component
public class ExportActionsReport implements WorkflowActionsReportManager {

    /**
     * Number of report results fetched when the options give no page size.
     */
    private static final int LIMIT = 20;
    private static final String CQL_QUERY_PARAM = "cqlQuery";

    private final ActionsReportService actionsReportService;

    public ExportActionsReport(@Qualifier("actionsReportService") ActionsReportService actionsReportService) {
        this.actionsReportService = actionsReportService;
    }

    @Override
    public List<ExportWorkflowActionsReportEntry> createReport(WorkflowActionsReportOptions options, Map<String, Object> parameters) {
        // A non-blank value must be an integer string such as "50". Anything else throws
        // NumberFormatException.
        final int limit = StringUtils.isNotBlank(options.getNumberOfItemsPerPage())
                ? Integer.parseInt(options.getNumberOfItemsPerPage()) : LIMIT;
        // Offset 0 with the chosen limit, so only the first limit results are exported. The CQL
        // comes from the "cqlQuery" parameter and is passed on exactly as stored.
        final DocumentReport report = actionsReportService.generateDocumentReport((String) parameters.get(CQL_QUERY_PARAM), 0, limit);
        final List<ExportWorkflowActionsReportEntry> entries = new ArrayList<>();
        for (WorkflowsReportData result : report.getWorkflowsReportList()) {
            if (result.getActions() == null) {
                continue;
            }
            for (ActionsReportDetail action : result.getActions()) {
                // The type's enum name is lowercased, then capitalized: a constant named ABC_DEF
                // becomes "Abc_def". A missing type or assigner gives an empty string. The page
                // link is the trimmed base URL followed by the content URL.
                entries.add(ExportWorkflowActionsReportEntry.builder()
                        .action(action.getType() != null ? StringUtils.capitalize(action.getType().name().toLowerCase()) : "")
                        .name(action.getName())
                        .description(action.getDetails())
                        .assignedBy(action.getAssignerDetails() != null ? action.getAssignerDetails().getDisplayName() : "")
                        .assignmentDate(formatDate(action.getAssignmentDate()))
                        .dueDate(formatDate(action.getDueDate()))
                        .pageTitle(result.getContentData().title)
                        .pageLink(getBaseUrl() + result.getContentData().url)
                        .spaceName(result.getContentData().spaceTitle)
                        .build());
            }
        }
        return entries;
    }

    private static String formatDate(Long millis) {
        // Both null and 0 count as no date and give "", so an unset time never prints as the epoch
        // start.
        return millis != null && millis != 0 ? TimerUtils.parseDateWithConfluenceDateFormat(new Date(millis)) : "";
    }

    private static String getBaseUrl() {
        // A trailing "/" is removed: a base ending in "/wiki/" becomes "/wiki" before the content
        // URL is appended.
        String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();
        return StringUtils.removeEnd(domainName, "/");
    }
}
