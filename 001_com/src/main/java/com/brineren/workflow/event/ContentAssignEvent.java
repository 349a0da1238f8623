package com.brineren.workflow.event;

/**
 * Assign Content Event
 */
public interface ContentAssignEvent extends WorkflowEvent, AssignmentEvent {
}
