/*
 * Marker type for an unlinked space workflow, joining WorkflowSpaceEvent with
 * WorkflowChangeEvent's workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowUnlinkedEvent extends WorkflowSpaceEvent, WorkflowChangeEvent
{

}
