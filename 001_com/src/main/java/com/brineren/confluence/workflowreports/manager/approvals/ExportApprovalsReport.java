/*
 * Turns one approvals search into flat export rows. createReport reads the page size from the
 * options and asks ApprovalsReportService for the document report of the CQL stored under
 * cqlQuery, starting at offset 0. It then walks each page's approvals and builds one entry per
 * approval that passes the name filter. Pending approvers become one comma-separated text,
 * completed approvers become name, action and date, and page links are made absolute from the
 * global base URL.
 */
package com.brineren.confluence.workflowreports.manager.approvals;

import com.atlassian.confluence.util.GeneralUtil;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.UserApprovalContent;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflowreports.model.ExportWorkflowApprovalReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;
import com.brineren.confluence.workflowreports.service.ApprovalsReportService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Builds the approvals export rows, one per approval of each page found by one CQL search (the
 * report's CQL from the parameters), narrowed to the report's approval name when one is given.
 * Only the first page of results is fetched.
 */
@Component
public class ExportApprovalsReport implements WorkflowApprovalsReportManager {

    /**
     * Page size used when the options give no number of items per page.
     */
    private static final int LIMIT = 20;
    /**
     * Parameter key holding the CQL; ReportOptionsCqlPresenter stores its built query under the
     * same key.
     */
    private static final String CQL_QUERY_PARAM = "cqlQuery";

    private final ApprovalsReportService approvalsReportService;

    public ExportApprovalsReport(@Qualifier("approvalsReportService") ApprovalsReportService approvalsReportService) {
        this.approvalsReportService = approvalsReportService;
    }

    @Override
    public List<ExportWorkflowApprovalReportEntry> createReport(WorkflowApprovalsReportOptions options, Map<String, Object> parameters) {
        // Blank or null gives 20; a non-blank value that is not an integer, such as "ten", makes
        // parseInt throw NumberFormatException and the report fails.
        final int limit = StringUtils.isNotBlank(options.getNumberOfItemsPerPage())
                ? Integer.parseInt(options.getNumberOfItemsPerPage()) : LIMIT;
        // Only one result page is requested, from offset 0 with the limit, so matches beyond that
        // page never reach the export.
        final DocumentReport report = approvalsReportService.generateDocumentReport((String) parameters.get(CQL_QUERY_PARAM), 0, limit);
        final List<ExportWorkflowApprovalReportEntry> entries = new ArrayList<>();
        for (WorkflowsReportData result : report.getWorkflowsReportList()) {
            // A page without approvals adds no row.
            if (result.getApprovals() == null) {
                continue;
            }
            for (UserApprovalContent approval : result.getApprovals()) {
                // The match is exact and case-sensitive: an option of "Review" skips an approval
                // named "review", and a blank option keeps every approval.
                if (StringUtils.isNotBlank(options.getApprovalName()) && !options.getApprovalName().equals(approval.name)) {
                    continue;
                }
                // getContentData is read several times per row and must not be null; the link
                // joins the trimmed base URL and the content url, so a base of "B/" and a url of
                // "/x" give "B/x".
                entries.add(ExportWorkflowApprovalReportEntry.builder()
                        .title(result.getContentData().title)
                        .pageLink(getBaseUrl() + result.getContentData().url)
                        .approval(approval.name)
                        .approvedVersion(result.getLastFinalVersionNumber())
                        .approvedVersionApprovers(completed(approval))
                        .pendingApprovers(approval.pendingApprovers == null ? "" : approval.pendingApprovers.stream()
                                .map(user -> user.displayName).collect(Collectors.joining(", ")))
                        .status(approval.status)
                        .state(result.getCurrentState())
                        .updated(result.getContentData().updated)
                        .updatedBy(result.getContentData().lastUpdatedBy != null ? result.getContentData().lastUpdatedBy.displayName : "")
                        .build());
            }
        }
        return entries;
    }

    /**
     * A null completed list gives an empty list, and a decision without a user gets an empty
     * display name.
     */
    private static List<ExportWorkflowApprovalReportEntry.CompletedApprover> completed(UserApprovalContent approval) {
        if (approval.completed == null) {
            return Collections.emptyList();
        }
        return approval.completed.stream()
                .map(done -> new ExportWorkflowApprovalReportEntry.CompletedApprover(
                        done.user != null ? done.user.displayName : "", done.action, done.date))
                .collect(Collectors.toList());
    }

    private static String getBaseUrl() {
        // Removes one trailing slash, if present, before the content url is appended.
        return StringUtils.removeEnd(GeneralUtil.getGlobalSettings().getBaseUrl(), "/");
    }
}
