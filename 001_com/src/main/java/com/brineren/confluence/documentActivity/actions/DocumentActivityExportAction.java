/*
 * Exports the workflow activity of one page as CSV, either returned as text or written to a file
 * through the export service. execute loads the page by id, checks that the current user can view
 * drafts of it, queries the activity scoped to that page, and renders it with the CSV service. The
 * pageId and type setters and the injected services must all be applied before execute runs.
 */
package com.brineren.confluence.documentActivity.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.documentActivity.reports.DocActivityCsvServiceImpl;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.CsvExportService;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentActivityExportAction extends ConfluenceActionSupport {
    private static final Logger log = LoggerFactory.getLogger(DocumentActivityExportAction.class);

    // The export takes every activity of the page, not one page of results.
    private static final int EXPORT_LIMIT = 100000;

    private long pageId;
    private String type;
    private String reportFilePath;
    private AbstractPage page;
    private String outputText;

    private PageManager pageManager;
    private WorkflowPermissionManager workflowPermissionManager;
    private PageActivityCsvService docActivityCsvService;
    private CsvExportService csvExportService;
    private DocumentActivityService documentActivityService;

    public DocumentActivityExportAction() {
        // Defaults to writing a file; only the exact, case-sensitive value "csvtext" switches to
        // returning the text instead.
        type = "csv";
    }

    @Override
    public String execute() throws Exception {
        page = pageManager.getAbstractPage(pageId);
        // A missing page and a user without draft view rights both end in ERROR, with nothing
        // queried or exported.
        if (page != null && workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {

            InternalDocumentActivityQuery query = new InternalDocumentActivityQuery();
            InternalDocumentActivityQueryFilter filter = new InternalDocumentActivityQueryFilter();
            filter.setScope(DocumentActivityQueryScope.createScopePage(pageId));
            query.setFilters(filter);
            // The filter limits the query to this page only; no offset or sort order is set here.
            query.setLimit(EXPORT_LIMIT);

            DocumentActivityResult result = documentActivityService.get(query);

            // The text is built on both success paths, so getOutputText serves the csvtext result
            // as well as the file export.
            outputText = docActivityCsvService.getPageActivityFileContent(result.getActivities(), page);
            if (type.equals("csvtext")) {
                return "csvtext";
            }

            // The file path is only set here, so getReportFilePath stays null for the csvtext and
            // ERROR results.
            reportFilePath = csvExportService.export(outputText, page);
            log.debug("Generated page workflow csv report: " + reportFilePath);
            return SUCCESS;
        } else {
            return ERROR;
        }
    }

    public String getOutputText() {
        return outputText;
    }

    public String getReportFilePath() {
        return reportFilePath;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    public void setDocumentActivityService(DocumentActivityService documentActivityService) {
        this.documentActivityService = documentActivityService;
    }

    /**
     * Takes the concrete CSV implementation, while the field holds it through the
     * PageActivityCsvService interface.
     */
    public void setDocActivityCsvService(DocActivityCsvServiceImpl docActivityCsvService) {
        this.docActivityCsvService = docActivityCsvService;
    }

    public void setCsvExportService(CsvExportService csvExportService) {
        this.csvExportService = csvExportService;
    }
}
