/*
 * Task-related workflow event that also exposes a Completion.
 */
package com.brineren.workflow.event;

import com.brineren.workflow.model.Completion;

/**
 * TaskCompleteEvent
 */
public interface TaskCompleteEvent extends WorkflowEvent, TaskEvent {

    Completion getCompletion();

}
