/*
 * Marker type joining ApprovalEvent with AssignmentEvent, adding no members of its own.
 */
package com.brineren.workflow.event.approval;

import com.brineren.workflow.event.AssignmentEvent;

public interface ApprovalUnassignedEvent extends ApprovalEvent, AssignmentEvent
{

}
