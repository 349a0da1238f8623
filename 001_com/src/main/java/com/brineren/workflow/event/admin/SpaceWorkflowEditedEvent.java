/*
 * Marker type for an edited space workflow, joining WorkflowSpaceEvent with WorkflowChangeEvent's
 * workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowEditedEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{

}
