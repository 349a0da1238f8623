/*
 * Page approval event that also implements ApprovalApprovedEvent. It adds no state and passes all
 * its arguments unchanged to PageApprovalEvent.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;

public class PageApprovalApproveEvent extends PageApprovalEvent implements ApprovalApprovedEvent
{
	public PageApprovalApproveEvent(Object src, Page page, PageState pageState, ApprovalCheck approvalCheck, boolean partial)
	{
		super(src,page, pageState, approvalCheck,partial );
	}
}
