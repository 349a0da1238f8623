/*
 * Marker type for a disabled space template, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowTemplateDisabledEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{
}
