package com.brineren.confluence.workflowcontainer;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Manage the storage for Workflows
 */
public interface WorkflowContainer {
    /**
     * Stores a workflow in the container
     */
    void saveWorkflow(Workflow workflow) throws WorkflowException;
}
