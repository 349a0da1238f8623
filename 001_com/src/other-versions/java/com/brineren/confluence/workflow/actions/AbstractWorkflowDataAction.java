/*
 * Confluence action that exposes workflow usage figures, the license message and the most recent
 * approval to its view through getters. Counts come from the dispatcher analytics manager and the
 * usage report service; the latest approval is read from analytics entries and resolved through
 * the page manager. Collaborators arrive through setters, and each getter dereferences its
 * collaborator, so they must be set before the getters run.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.cloud.migration.service.WorkflowsUsageReportService;
import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateFormatUtils;

public class AbstractWorkflowDataAction extends ConfluenceActionSupport {

    private AdhocWorkflowsLicenseManager licenseManager;

        private DispatcherAnalyticsManager dispatcherAnalyticsManager;

    private PageManager pageManager;


    private WorkflowsUsageReportService workflowsUsageReportService;

    /**
     * Minute precision; seconds are not shown.
     */
    private static final String RECENT_APPROVAL_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    public long getActivePages() {
        return dispatcherAnalyticsManager.getActivePages();
    }

    public long getTotalPages() {
        return dispatcherAnalyticsManager.getTotalPages();
    }

    public long getActiveSpaces() {
        List<WorkflowsUsageReport> report = workflowsUsageReportService.getSpacesReport();
        // Counts distinct space keys, so several report rows for one space count once: keys A, A,
        // B give 2, and an empty report gives 0.
        return report.stream().map(r -> r.getSpace().getSpaceKey()).collect(Collectors.toSet()).size();
    }

    public long getTotalSpaces() {
        return dispatcherAnalyticsManager.getTotalSpaces();
    }

    public String getRecentApprovalContent() {
        // The latest content id is stored as a string and must be numeric for Long.parseLong
        // below; otherwise it throws NumberFormatException.
        String contentId = (String) dispatcherAnalyticsManager.getAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY);
        if (contentId != null) {
            Page page = this.pageManager.getPage(Long.parseLong(contentId));
            // A page that no longer exists yields an empty title rather than null.
            return page != null ? page.getTitle() : "";
        } else return "";
    }

    public String getRecentApprovalDate() {
        Long date = dispatcherAnalyticsManager.getTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
        // A zero timestamp means no approval or rejection has been recorded, so the view gets an
        // empty string.
        if (date != 0) {
            // Formats the epoch milliseconds in the JVM's default time zone, e.g. 2024-03-05
            // 14:07.
            return DateFormatUtils.format(date, RECENT_APPROVAL_DATE_FORMAT);
        } else return "";
    }


    /**
     * Setter-injection points for the action's collaborators.
     */
    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setDispatcherAnalyticsManager(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowsUsageReportService(WorkflowsUsageReportService workflowsUsageReportService) {
        this.workflowsUsageReportService = workflowsUsageReportService;
    }
}
