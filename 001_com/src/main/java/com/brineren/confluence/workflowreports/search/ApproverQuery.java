package com.brineren.confluence.workflowreports.search;

/**
 * Pages whose "approver" field (indexed with the approvers who approved or rejected) holds the user name.
 */
public class ApproverQuery extends UserFieldQuery {
    public ApproverQuery(String userName) {
        super("approver", userName);
    }
}
