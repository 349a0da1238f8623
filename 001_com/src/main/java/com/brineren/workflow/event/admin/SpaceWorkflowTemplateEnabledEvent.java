/*
 * Marker type for an enabled space template, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowTemplateEnabledEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{
}
