/*
 * Reads the sort field, the sort order and the columns to show for a states report from the
 * parent's parameter values, fixing them at construction.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.List;

public class WorkflowStatesReportOptions extends CommonWorkflowReportOptions {

    private final String sort;
    private final String sortOrder;
    private final String columnsToShow;

    public WorkflowStatesReportOptions(List<ReportParameter> parameters){
        super(parameters);
        // Looked up by the keys that StateReportParameters defines; the final fields keep these
        // values for the life of the object.
        this.sort = getStringValueFrom(paramValues.get(StateReportParameters.SORT.getKey()));
        this.sortOrder = getStringValueFrom(paramValues.get(StateReportParameters.SORT_ORDER.getKey()));
        this.columnsToShow = getStringValueFrom(paramValues.get(StateReportParameters.COLUMNS_TO_SHOW.getKey()));
    }

    public String getSort() {
        return sort;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getColumnsToShow() {
        return columnsToShow;
    }

    /**
     * The approval filters of the report; a states report has none of these parameters, so they
     * read as null.
     */
    public String getApprovalAssignedTo() {
        // Unlike the fields above, these getters look the value up again on each call and use
        // literal keys.
        return getStringValueFrom(paramValues.get("assignee"));
    }

    public String getApprovalName() {
        return getStringValueFrom(paramValues.get("approvalName"));
    }

    public String getApprovalStatus() {
        return getStringValueFrom(paramValues.get("approvalStatus"));
    }
}
