/*
 * Contract for producing export task report rows from report options and a request parameter map,
 * implemented by ExportTaskReport.
 */
package com.brineren.confluence.workflowreports.manager.tasks;

import com.brineren.confluence.workflowreports.model.ExportWorkflowTaskReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;

import java.util.List;
import java.util.Map;

public interface WorkflowTaskReportManager {

    List<ExportWorkflowTaskReportEntry> createReport(WorkflowTasksReportOptions options, Map<String, Object> parameters);

}
