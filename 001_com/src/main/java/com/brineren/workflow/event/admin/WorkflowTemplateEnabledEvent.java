/*
 * Marker type extending only WorkflowChangeEvent, so it carries a workflow but no space.
 */
package com.brineren.workflow.event.admin;

public interface WorkflowTemplateEnabledEvent extends WorkflowChangeEvent
{
}
