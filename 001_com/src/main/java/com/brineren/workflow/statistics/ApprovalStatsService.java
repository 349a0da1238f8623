package com.brineren.workflow.statistics;

import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;

/**
 * Maximum and minimum return Long while averages return Double, so an average keeps its fractional
 * part. All six take the same filter, including approval name and assignee.
 */
public interface ApprovalStatsService {
    /**
     * Gets the maximum time the workflow has spent awaiting approval for an Approval Task
     */
    Long getMaximumTimeElapsedForApproval(ApprovalStatsFilter filter) throws WorkflowException;

    /**
     * Gets the mimimum time the workflow has spent awaiting approval for an Approval Task
     */
    Long getMinimumTimeElapsedForApproval(ApprovalStatsFilter filter) throws WorkflowException;

    /**
     * Gets the average time the workflow has spent awaiting approval for an Approval Task
     */
    Double getAverageTimeElapsedForApproval(ApprovalStatsFilter filter) throws WorkflowException;

    /**
     * Gets the maximum time the assignee took to approve the workflow
     */
    Long getMaximumTimeAssigneeTookToApprove(ApprovalStatsFilter filter) throws WorkflowException;

    /**
     * Gets the minimum time the assignee took to approve the workflow
     */
    Long getMinimumTimeAssigneeTookToApprove(ApprovalStatsFilter filter) throws WorkflowException;

    /**
     * Gets the average time the assignees took to approve the workflow
     */
    Double getAverageTimeAssigneeTookToApprove(ApprovalStatsFilter filter) throws WorkflowException;
}
