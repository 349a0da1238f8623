/*
 * Turns a space's workflows into support console report data: it fetches the workflows for the
 * space's key from the workflow service and copies each one's markup, active flag and name into
 * one WorkflowsDataList.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.WorkflowsDataList;
import com.brineren.workflow.model.Workflow;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Populates the workflows data of a space.
 */
public class ActiveWorkflowsDataPopulator implements SupportConsoleReportDataPopulator<WorkflowsDataList, Space> {

    private final WorkflowService workflowService;

    public ActiveWorkflowsDataPopulator(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    @Override
    public WorkflowsDataList populateForTarget(Space target) {

        // The lookup goes by the space key, so the target space must not be null.
        List<Workflow> workflows = this.workflowService.getWorkflows(target.getKey());

         // One entry is made per workflow, in the order the service returns them.
         return new WorkflowsDataList(workflows.stream().map(workflow ->
            new WorkflowsDataList.WorkflowsData(workflow.getWorkflowMarkup(), workflow.isActive(), workflow.getName())
                 ).collect(Collectors.toList())
         );
    }
}
