/*
 * Marker type for an enabled space workflow, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowEnabledEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{

}
