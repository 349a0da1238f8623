/*
 * Declares how callers start the page, space, restrictions and metadata usage reports, each
 * returning its task record, and cancel one by report name.
 */
package com.brineren.confluence.workflow.usage.manager;

import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;

public interface WorkflowUsageManager {

    WorkflowsUsageTask launchPageWorkflowsReport();

    WorkflowsUsageTask launchSpaceWorkflowsReport();

    WorkflowsUsageTask launchRestrictionsWorkflowsReport();

    WorkflowsUsageTask launchMetadataReport();

    void cancelWorkflowUsageReport(String reportName);

}
