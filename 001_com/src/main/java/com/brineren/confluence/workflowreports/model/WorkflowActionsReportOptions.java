/*
 * Report options for actions reports that add one assignee. The assignee is read as a string from
 * the common parameter map under the same ASSIGNEE key the approvals options use.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.List;

public class WorkflowActionsReportOptions extends CommonWorkflowReportOptions {

    private final String assignee;

    public WorkflowActionsReportOptions(List<ReportParameter> parameters) {
        super(parameters);
        assignee = getStringValueFrom(paramValues.get(ApprovalsReportParameters.ASSIGNEE.getKey()));
    }

    public String getAssignee() {
        return assignee;
    }
}
