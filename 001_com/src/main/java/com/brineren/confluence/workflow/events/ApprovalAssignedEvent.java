/*
 * Joins the internal approval event with the shared assigned-event contract and adds the assignee
 * user and a comment.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.user.ConfluenceUser;

public interface ApprovalAssignedEvent extends InternalApprovalEvent, com.brineren.workflow.event.approval.ApprovalAssignedEvent
{
	ConfluenceUser getAssignee();
	String getComment();
}
