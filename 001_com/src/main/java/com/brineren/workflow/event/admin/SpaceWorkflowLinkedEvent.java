/*
 * Marker type for a linked space workflow, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowLinkedEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{

}
