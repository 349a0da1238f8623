package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

/**
 * This event will be annouced if a space workflow is deleted.
 *
 */
public interface SpaceWorkflowDeletedEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{
}
