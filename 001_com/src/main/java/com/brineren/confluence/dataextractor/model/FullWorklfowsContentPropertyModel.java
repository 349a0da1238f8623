/*
 * Aggregate of one page's workflow data: the workflows model, its approvals, approver key sets
 * (pending, finished, last final version) and approval name sets (pending, approved, rejected).
 */
package com.brineren.confluence.dataextractor.model;

import java.util.ArrayList;
import java.util.List;

public class FullWorklfowsContentPropertyModel {
    public WorkflowsContentPropertyModel workflowsContentPropertyModel;
    /**
     * Final and pre-initialized, so callers add to this list instead of replacing it.
     */
    public final List<ApprovalContentPropertyModel> approvals = new ArrayList<>();

    /**
     * Every set holder starts as empty(), so a model that is never filled in reads as empty sets
     * instead of null.
     */
    public UserKeyListContentProperty pendingApprovers = UserKeyListContentProperty.empty();
    public UserKeyListContentProperty finishedApprovers = UserKeyListContentProperty.empty();
    public UserKeyListContentProperty lastFinalVersionApprovers = UserKeyListContentProperty.empty();

    public ApprovalNameListContentProperty pendingApprovals = ApprovalNameListContentProperty.empty();
    public ApprovalNameListContentProperty approvedApprovals = ApprovalNameListContentProperty.empty();
    public ApprovalNameListContentProperty rejectedApprovals = ApprovalNameListContentProperty.empty();

}
