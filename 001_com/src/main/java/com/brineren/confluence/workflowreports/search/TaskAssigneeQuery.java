package com.brineren.confluence.workflowreports.search;

/**
 * Pages whose "taskAssignee" field (indexed with the task assignees) holds the user name.
 */
public class TaskAssigneeQuery extends UserFieldQuery {
    public TaskAssigneeQuery(String userName) {
        super("taskAssignee", userName);
    }
}
