package com.brineren.workflow.event;

/**
 * TaskAssignEvent
 */
public interface TaskAssignEvent extends WorkflowEvent, TaskEvent, AssignmentEvent {

    /**
     * Returns true if the task was assigned at its creation
     */
    public boolean isAtTaskCreation ();
}
