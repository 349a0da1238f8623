/*
 * Page state-transition event that also implements WorkflowEvent. The page and both states go to
 * PageStateTransitionEvent, and this subclass keeps only the StateChangeReason.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

public class PageStateInitEvent extends PageStateTransitionEvent implements WorkflowEvent {
	private StateChangeReason reason;
	
	public PageStateInitEvent(Object src, Page page, PageState oldState, PageState newState, StateChangeReason reason) {
		super(src, page, oldState, newState);
		this.reason = reason;
	}
	
	/**
	 * Returns the reason exactly as given to the constructor, which may be null.
	 */
	public StateChangeReason getReason() {
		return reason;
	}
}
