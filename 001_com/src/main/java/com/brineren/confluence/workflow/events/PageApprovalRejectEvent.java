/*
 * Rejection form of the page approval event. It holds the same page, state, check and partial
 * flag, and only adds the rejected-event type so that listeners can select it.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;

public class PageApprovalRejectEvent extends PageApprovalEvent implements ApprovalRejectedEvent {

	public PageApprovalRejectEvent(Object src, Page page, PageState pageState, ApprovalCheck approvalCheck, boolean partial) {
		super(src, page, pageState, approvalCheck, partial);
	}	
}
