package com.brineren.confluence.workflowreports.search;

/**
 * Pages whose "approvalAssignee" field (indexed with the required approvers who have not approved yet) holds the user name.
 */
public class ApprovalAssigneeQuery extends UserFieldQuery {
    public ApprovalAssigneeQuery(String userName) {
        super("approvalAssignee", userName);
    }
}
