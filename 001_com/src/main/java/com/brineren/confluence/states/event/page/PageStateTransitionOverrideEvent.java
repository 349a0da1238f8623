/*
 * Transition event that adds a StateChangeReason to the old and new PageState held by
 * PageStateTransitionEvent, and is also typed as a workflow event. Its log text comes from the
 * parent's toString.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

public class PageStateTransitionOverrideEvent extends PageStateTransitionEvent implements WorkflowEvent {
	private final StateChangeReason reason;

	public PageStateTransitionOverrideEvent(Object src, Page page, PageState oldState, PageState newState, StateChangeReason reason) {
		super(src, page, oldState, newState);
		this.reason = reason;
	}

	public StateChangeReason getReason() { return reason; }
}
