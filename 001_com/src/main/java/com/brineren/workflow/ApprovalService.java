/*
 * Declares approval operations on a content page, each keyed by an approval name. Approve and
 * reject take a user name, password and comment and return a record, while assign and unassign
 * return nothing; every operation may throw WorkflowException.
 */
package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Assignee;
import com.brineren.workflow.model.Rejection;

public interface ApprovalService {
    Approval approve (ContentEntityObject page, String approvalName, String userName, String password, String comment) throws WorkflowException;
    Rejection reject (ContentEntityObject page, String approvalName, String userName, String password, String comment) throws WorkflowException;
    void assign(ContentEntityObject page, String approvalName, Assignee assignee, String comment) throws WorkflowException;
    void unassign(ContentEntityObject page, String approvalName, String assignee, String comment) throws WorkflowException;
}
