/*
 * Carries the filter choices a space report offers: the state names and the space's workflows.
 * Both are stored exactly as passed to the constructor, with no copying or checks.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;

import java.util.List;

public class WorkflowReportFilters {
    private final List<String> stateNames;
    private final List<RestSpaceReportFilterWorkflow> spaceWorkflows;

    public WorkflowReportFilters(List<String> stateNames, List<RestSpaceReportFilterWorkflow> spaceWorkflows) {
        this.stateNames = stateNames;
        this.spaceWorkflows = spaceWorkflows;
    }

    public List<String> getStateNames() {
        return stateNames;
    }

    public List<RestSpaceReportFilterWorkflow> getSpaceWorkflows() {
        return spaceWorkflows;
    }
}
