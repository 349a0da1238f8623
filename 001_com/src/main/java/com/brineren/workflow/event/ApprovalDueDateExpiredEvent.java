package com.brineren.workflow.event;

/**
 * Approval Due Date Expired Event
 */
public interface ApprovalDueDateExpiredEvent extends WorkflowEvent {
}
