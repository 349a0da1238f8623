package com.brineren.workflow.event;

/**
 * TaskDueDateExpiredEvent
 */
public interface TaskDueDateExpiredEvent extends TaskEvent, WorkflowEvent {
}
