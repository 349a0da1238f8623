package com.brineren.confluence.workflowreports.manager.approvals;

import com.brineren.confluence.workflowreports.model.ExportWorkflowApprovalReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;

import java.util.List;
import java.util.Map;

/**
 * Builds export rows for workflow approvals from report options and request parameters.
 */
public interface WorkflowApprovalsReportManager {

    List<ExportWorkflowApprovalReportEntry> createReport(WorkflowApprovalsReportOptions options, Map<String, Object> parameters);

}
