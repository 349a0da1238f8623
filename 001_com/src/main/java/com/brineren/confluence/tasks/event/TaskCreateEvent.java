/*
 * Marks task creation by joining the local task event with the workflow one.
 */
package com.brineren.confluence.tasks.event;

public interface TaskCreateEvent extends TaskEvent, com.brineren.workflow.event.TaskCreateEvent
{
}
