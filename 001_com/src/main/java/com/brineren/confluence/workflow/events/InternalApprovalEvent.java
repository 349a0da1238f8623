/*
 * Extends the shared approval event with access to the underlying ApprovalCheck.
 */
package com.brineren.confluence.workflow.events;

import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalEvent;

public interface InternalApprovalEvent extends ApprovalEvent
{
    public ApprovalCheck getApprovalCheck();
}
