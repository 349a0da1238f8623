package com.brineren.confluence.workflowreports.manager.actions;

import com.brineren.confluence.workflowreports.model.ExportWorkflowActionsReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;

import java.util.List;
import java.util.Map;

/**
 * Builds export rows for pending workflow actions from report options and request parameters.
 */
public interface WorkflowActionsReportManager {

    List<ExportWorkflowActionsReportEntry> createReport(WorkflowActionsReportOptions options, Map<String, Object> parameters);

}
