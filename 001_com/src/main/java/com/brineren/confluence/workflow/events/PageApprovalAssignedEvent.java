/*
 * Page approval event for an assignment. It adds the assigned user and a comment to the approval
 * data held by PageApprovalEvent, storing both as given with no null checks.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Assignment;

public class PageApprovalAssignedEvent extends PageApprovalEvent implements ApprovalAssignedEvent
{
    protected ConfluenceUser assignee;
    protected String comment;
    public PageApprovalAssignedEvent( Object src, Page page, PageState pageState, ApprovalCheck approvalCheck, boolean partial,
    		ConfluenceUser assignee, String comment)
    {
        super(src,page, pageState, approvalCheck,partial );
        this.assignee=assignee;
        this.comment=comment;
    }

	@Override
	public ConfluenceUser getAssignee() {
		return assignee;
	}

	@Override
	public String getComment() {
		return comment;
	}

    /**
     * The assignment is not stored in the event; it is read from the approval check each time this
     * method is called.
     */
    @Override
    public Assignment getAssignment() {
        return getApprovalCheck().getCurrentAssignment();
    }
}
