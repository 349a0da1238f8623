/*
 * Task event that adds getOldTask alongside the inherited getTask.
 */
package com.brineren.workflow.event;

import com.brineren.workflow.model.Task;

/**
 * TaskUpdatedEvent
 */
public interface TaskUpdatedEvent extends TaskEvent, WorkflowEvent {

    Task getOldTask ();
}
