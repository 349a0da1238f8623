/*
 * Exposes workflow license, usage and recent-approval figures as read-only getters on a Confluence
 * action, each delegating to one injected collaborator and reshaping its answer for display.
 * Collaborators arrive only through the setters at the end of the class, and no getter checks for
 * a missing one, so every setter must have run before any getter is called. The approval getters
 * return an empty string, not null, when nothing has been recorded, so callers can print their
 * result directly.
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
import com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.AppUsageShareOnDemandGenerationUseCase;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;

public class AbstractWorkflowDataAction extends ConfluenceActionSupport {

    private AdhocWorkflowsLicenseManager licenseManager;
    private DispatcherAnalyticsManager dispatcherAnalyticsManager;
    private PageManager pageManager;
    private AppUsageShareOnDemandGenerationUseCase appUsageShareOnDemandGenerationUseCase;
    private WorkflowsUsageReportService workflowsUsageReportService;
    private static final String RECENT_APPROVAL_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public String getWorkflowLicenseMessageHtml() {
        return this.licenseManager.getLicenseStatus().getMessageHtml();
    }

    public long getActivePages() {
        return dispatcherAnalyticsManager.getActivePages();
    }

    public long getTotalPages() {
        return dispatcherAnalyticsManager.getTotalPages();
    }

    public long getActiveSpaces() {
        // Counts distinct space keys rather than report rows, so rows for spaces A, A and B give
        // 2; an empty report gives 0.
        List<WorkflowsUsageReport> report = workflowsUsageReportService.getSpacesReport();
        return report.stream()
                .map(r -> r.getSpace().getSpaceKey())
                .collect(Collectors.toSet()).size();
    }

    public long getTotalSpaces() {
        return dispatcherAnalyticsManager.getTotalSpaces();
    }

    public String getRecentApprovalContent() {
        // The latest approved or rejected content is stored as a page id in string form;
        // Long.parseLong throws NumberFormatException if the stored text is not a number.
        final String contentId = (String) dispatcherAnalyticsManager.getAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY);

        if (contentId != null) {
            Page page = pageManager.getPage(Long.parseLong(contentId));
            // A page that no longer exists gives an empty title instead of null.
            return page != null ? page.getTitle() : "";
        } else {
            return "";
        }
    }

    public String getRecentApprovalDate() {
        final Long date = dispatcherAnalyticsManager.getTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
        // A stored timestamp of 0 is read as no approval recorded yet and gives an empty string.
        if (date != 0) {
            // Formats the epoch-millisecond value to minute precision using the server's default
            // time zone.
            return DateFormatUtils.format(date, RECENT_APPROVAL_DATE_FORMAT);
        }
        return "";
    }

    public String getAppUsageData() {
        String appUsageData = appUsageShareOnDemandGenerationUseCase.generateAppUsage();
        if (appUsageData != null) {
            // Re-parses the generated JSON and pretty-prints it with four-space indentation;
            // org.json throws JSONException if the text is not a JSON object.
            return new JSONObject(appUsageData).toString(4);
        } else {
            return "";
        }
    }

    /**
     * The qualifier selects the bean named adhocWorkflowsLicenseManager when more than one license
     * manager bean of this type exists.
     */
    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setDispatcherAnalyticsManager(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setAppUsageShareOnDemandGenerationUseCase(AppUsageShareOnDemandGenerationUseCase appUsageShareOnDemandGenerationUseCase) {
        this.appUsageShareOnDemandGenerationUseCase = appUsageShareOnDemandGenerationUseCase;
    }

    public void setWorkflowsUsageReportService(WorkflowsUsageReportService workflowsUsageReportService) {
        this.workflowsUsageReportService = workflowsUsageReportService;
    }
}
