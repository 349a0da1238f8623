/*
 * Reads a tasks report's assignee from the parent's parameter values once, using the assignee key
 * from the approvals report parameters.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.List;

public class WorkflowTasksReportOptions extends CommonWorkflowReportOptions {

    private final String assignee;

    public WorkflowTasksReportOptions(List<ReportParameter> parameters){
        super(parameters);
        // Stored in a final field, so the value is fixed once construction ends.
        this.assignee = getStringValueFrom(paramValues.get(ApprovalsReportParameters.ASSIGNEE.getKey()));
    }

    public String getAssignee() {
        return assignee;
    }
}
