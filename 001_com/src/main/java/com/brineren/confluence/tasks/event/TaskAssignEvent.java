/*
 * Combines the local assign and task events with the workflow task-assign event.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.event.AssignEvent;
public interface TaskAssignEvent extends AssignEvent, TaskEvent, com.brineren.workflow.event.TaskAssignEvent
{
}
