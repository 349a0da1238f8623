/*
 * Marker type for a disabled space workflow, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowDisabledEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{

}
