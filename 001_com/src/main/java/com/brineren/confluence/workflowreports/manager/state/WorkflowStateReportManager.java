/*
 * Contract for building the workflow state export report from report options and request
 * parameters, returning the list of export entries.
 */
package com.brineren.confluence.workflowreports.manager.state;

import com.brineren.confluence.workflowreports.model.ExportWorkflowStateReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;

import java.util.List;
import java.util.Map;

public interface WorkflowStateReportManager {
    List<ExportWorkflowStateReportEntry> createReport(WorkflowStatesReportOptions options, Map<String, Object> parameters);
}
