package com.brineren.confluence.workflowreports.search;

/**
 * Pages whose "assignee" field (indexed with the state, approval or task assignees) holds the user name.
 */
public class AssigneeQuery extends UserFieldQuery {
    public AssigneeQuery(String userName) {
        super("assignee", userName);
    }
}
