package com.brineren.workflow.event;

/**
 * Content Unassign Event
 */
public interface ContentUnassignEvent extends WorkflowEvent, AssignmentEvent {

}
