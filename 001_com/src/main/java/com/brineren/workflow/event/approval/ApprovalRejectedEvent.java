/*
 * Marker type joining ApprovalEvent with ContentRejectEvent, adding no members of its own.
 */
package com.brineren.workflow.event.approval;

import com.brineren.workflow.event.ContentRejectEvent;

public interface ApprovalRejectedEvent extends ApprovalEvent, ContentRejectEvent
{

}
