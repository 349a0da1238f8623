/*
 * Workflow event that also exposes a WorkflowParameter alongside content and state.
 */
package com.brineren.workflow.event;

import com.brineren.workflow.model.WorkflowParameter;

/**
 * Workflow Page Parameter Updated
 */
public interface WorkflowPageParameterUpdatedEvent extends WorkflowEvent {
    WorkflowParameter getWorkflowParameter();
}
