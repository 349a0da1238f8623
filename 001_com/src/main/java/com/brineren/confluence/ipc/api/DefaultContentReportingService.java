/*
 * Turns a map of report parameters into a flat list of content. WorkflowReportManager converts the
 * map into report options and builds a report from them, and the page of each report entry is then
 * collected in report order.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.workflow.ContentReportingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultContentReportingService implements ContentReportingService {

    private final WorkflowReportManager workflowReportManager;

    public DefaultContentReportingService(
            WorkflowReportManager workflowReportManager) {
        this.workflowReportManager = workflowReportManager;
    }

    @Override
    public List<ContentEntityObject> findContent(
            final Map<String, String> parameters) {

        List<ContentEntityObject> pages = new ArrayList<ContentEntityObject>();

        WorkflowReportOptions options = workflowReportManager
                .makeOptions(parameters);

        // The PaginationSupport is sized from the maxEntries value that makeOptions derived from
        // the parameters.
        WorkflowReport report = workflowReportManager.createReport(options,
                new PaginationSupport<WorkflowReportEntry>(
                        options.getMaxEntries()));

        // Entries are copied without filtering or de-duplication, so a page referenced by two
        // entries appears twice; an empty report gives an empty list, never null.
        for (WorkflowReportEntry workflowReportEntry : report.getEntries()) {

            pages.add(workflowReportEntry.getPage());
        }

        return pages;
    }
}
