/*
 * Marker type for an edited space template, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowTemplateEditedEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{
}
