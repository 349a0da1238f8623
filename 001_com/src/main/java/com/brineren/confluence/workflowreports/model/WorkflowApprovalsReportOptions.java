/*
 * Report options for approvals reports. After the common options are built from the parameter
 * list, the assignee, approval name, approval status and columns-to-show values are read as
 * strings from the shared parameter map. Each value is final, so it stays fixed for the object's
 * lifetime.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.List;

public class WorkflowApprovalsReportOptions extends CommonWorkflowReportOptions {
    private final String assignee;
    private final String approvalName;
    private final String approvalStatus;
    /**
     * Kept as the raw parameter string; it is not parsed into SpaceWorkflowReportColumnsEnum
     * values here.
     */
    private final String columnsToShow;

    public WorkflowApprovalsReportOptions(List<ReportParameter> parameters) {
        super(parameters);
        assignee = getStringValueFrom(paramValues.get(ApprovalsReportParameters.ASSIGNEE.getKey()));
        approvalName = getStringValueFrom(paramValues.get(ApprovalsReportParameters.APPROVAL_NAME.getKey()));
        approvalStatus = getStringValueFrom(paramValues.get(ApprovalsReportParameters.APPROVAL_STATUS.getKey()));
        columnsToShow = getStringValueFrom(paramValues.get(ApprovalsReportParameters.COLUMNS_TO_SHOW.getKey()));
    }

    public String getAssignee() {
        return assignee;
    }

    public String getApprovalName() {
        return approvalName;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public String getColumnsToShow() {
        return columnsToShow;
    }
}
