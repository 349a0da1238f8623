package com.brineren.workflow.event;

import com.brineren.workflow.model.Task;

/**
 * Workflow-Task Related Event Interface
 */
public interface TaskEvent extends WorkflowEvent {

    /**
     * Extends WorkflowEvent, so task events also carry content and state.
     */
    Task getTask ();

}
