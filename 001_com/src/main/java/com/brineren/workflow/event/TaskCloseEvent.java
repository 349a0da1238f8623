package com.brineren.workflow.event;

/**
 * Fired when a task is closed
 *
 */
public interface TaskCloseEvent extends WorkflowEvent, TaskEvent
{

}
