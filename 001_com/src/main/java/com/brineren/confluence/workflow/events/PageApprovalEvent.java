/*
 * Carries one approval or rejection on a page as a Confluence page event, with the page's workflow
 * state, the approval check that was evaluated and a flag for a partial result. The approval,
 * rejection and approval name are not stored here. Each getter asks the check when it is called,
 * so it returns whatever the check holds at that moment.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Rejection;

public class PageApprovalEvent extends PageEvent implements InternalApprovalEvent {
	private ApprovalCheck approvalCheck;
	private boolean partial;
	private PageState state;

	public PageApprovalEvent(Object src, Page page, PageState pageState, ApprovalCheck approvalCheck, boolean partial) {
		super(src, page);
		this.approvalCheck=approvalCheck;
		this.partial=partial;
		this.state=pageState;
	}

	@Override
	public boolean isPartial() {
		return partial;
	}

	@Override
	public PageState getState() {
		return state;
	}
	
	public Approval getApproval() {
		// Delegates to the check on each call instead of keeping a copy taken at construction.
		return approvalCheck.getLastApproval();
	}
	
	public Rejection getRejection() {
		return approvalCheck.getLastRejection();
	}

	@Override
	public ApprovalCheck getApprovalCheck() {
		return approvalCheck;
	}

	@Override
	public String getApprovalName() {
		return approvalCheck.getName();
	}

	@Override
	public AbstractPage getAbstractPage() {
		return getPage();
	}

	@Override
	public String toString() {
		// Yields an empty string unless both the check and the content exist. Otherwise the text
		// is the last approver's date when there is one, then the content and the check's last
		// activity, as in "<date> <page> <activity> (partial)".
		if (approvalCheck!=null && getContent()!=null) {
			StringBuffer sb = new StringBuffer();
			if (approvalCheck!=null && approvalCheck.getLastApprover()!=null) {
				sb.append(TimerUtils.logDate(approvalCheck.getLastApprover().getDate()));
			}
			sb.append(" ").append(getContent());
			sb.append(" ").append(approvalCheck.lastActivityToString());
			
			// The partial flag appears only as this trailing suffix.
			if (partial) {
				sb.append(" (partial)");
			}
			return sb.toString();
		}
		return "";
	}

}
