package com.brineren.workflow.model;

/**
 * A negative approval decision: isApproved is false and the outcome is "rejected".
 */
public interface Rejection extends Approval
{
}
