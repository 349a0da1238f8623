/*
 * Exports the full activity report of one page. execute loads the page by id and returns ERROR
 * when the page is missing or the current user cannot view its drafts. Otherwise it builds options
 * with every flag off and no entry limit, then hands the entries to the export service. The type
 * parameter picks the output: csvtext returns the content as text, and any other value writes a
 * file and exposes its path.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.PageActivityExportService;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.List;

import org.apache.log4j.Logger;

public class PageActivityExportAction extends ConfluenceActionSupport {
    private final static Logger LOG = Logger.getLogger(PageActivityExportAction.class);
    private String reportFilePath;
    private long pageId;
    /**
     * Defaults to csv; only the exact, case-sensitive value csvtext changes the outcome.
     */
    private String type = "csv";

    private AbstractPage page;
    private List<ActivityReportEntry> activityReportEntries;
    private String outputText;

    private ActivityManager activityManager;
    private PageManager pageManager;
    private WorkflowPermissionManager workflowPermissionManager;
    private PageActivityExportService workflowReportCsvExportService;

    @Override
    public String execute() throws Exception {
        page = pageManager.getAbstractPage(pageId);
        if (page == null || !workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {
            return ERROR;
        }

        // Every flag is false and the limit is Integer.MAX_VALUE, unlike ViewPageActivityAction,
        // which passes true in two positions and a limit of 20.
        ActivityReportOptions exportOptions = new ActivityReportOptions(false, false, false, false,
                false, false, false, Integer.MAX_VALUE);

        activityReportEntries = activityManager.getActivityReport(page, exportOptions);
        if (type.equals("csvtext")) {
            outputText = workflowReportCsvExportService.getReportFileContent(activityReportEntries, page);
            // The result name csvtext differs from SUCCESS so the view can render outputText
            // instead of a file path.
            return "csvtext";
        }
        // Otherwise the service writes the report and returns its path, which getReportFilePath
        // exposes; outputText stays null.
        reportFilePath = workflowReportCsvExportService.exportReportFile(activityReportEntries, page);
        LOG.debug("Generated page workflow csv report: " + reportFilePath );
        return SUCCESS;
    }

    public String getOutputText() {
        return this.outputText;
    }

    public String getReportFilePath() {
        return this.reportFilePath;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    public void setWorkflowReportCsvExportService(PageActivityExportService workflowReportCsvExportService) {
        this.workflowReportCsvExportService = workflowReportCsvExportService;
    }

}
