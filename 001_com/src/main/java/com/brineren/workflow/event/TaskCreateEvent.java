package com.brineren.workflow.event;

/**
 * TaskCreateEvent
 */
public interface TaskCreateEvent extends WorkflowEvent, TaskEvent {
}
