package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

/**
 * This event will be annouced if a space workflow template is deleted.
 *
 */
public interface SpaceWorkflowTemplateDeletedEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{
}
