package com.brineren.confluence.states.event;

/**
 * Marker combining the assign and task event contracts; adds no members.
 */
public interface TaskAssignEvent extends AssignEvent, TaskEvent, com.brineren.workflow.event.TaskAssignEvent
{
}
