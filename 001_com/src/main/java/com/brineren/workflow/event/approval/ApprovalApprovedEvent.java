/*
 * Approval event that also exposes the Approval record, with its name, outcome and SignatureType.
 */
package com.brineren.workflow.event.approval;

import com.brineren.workflow.model.Approval;

public interface ApprovalApprovedEvent extends ApprovalEvent
{
    Approval getApproval();
}
