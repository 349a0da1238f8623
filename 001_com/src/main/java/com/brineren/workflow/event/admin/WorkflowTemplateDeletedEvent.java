package com.brineren.workflow.event.admin;

/**
 * This event will be annouced if a workflow template is deleted.
 *
 */
public interface WorkflowTemplateDeletedEvent extends WorkflowChangeEvent
{
}
