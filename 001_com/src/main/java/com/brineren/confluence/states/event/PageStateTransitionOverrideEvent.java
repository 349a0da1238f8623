/*
 * Page state-transition event that is also a WorkflowEvent. The page and both states pass to the
 * superclass, and the StateChangeReason is kept here.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

public class PageStateTransitionOverrideEvent extends PageStateTransitionEvent implements WorkflowEvent {
	
	private StateChangeReason reason;
	
	/**
	 * No argument is checked, so a null reason is stored and returned unchanged.
	 */
	public PageStateTransitionOverrideEvent(Object src, Page page, PageState oldState, PageState newState, StateChangeReason reason) {
		super(src, page, oldState, newState);
		this.reason = reason;
	}

	public StateChangeReason getReason() {
		return reason;
	}
}
