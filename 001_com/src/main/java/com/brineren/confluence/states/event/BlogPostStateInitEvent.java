/*
 * Blog post state-transition event that also implements WorkflowEvent and carries a
 * StateChangeReason. The post and both states go to the superclass constructor, while the reason
 * is kept here.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

public class BlogPostStateInitEvent extends BlogPostStateTransitionEvent implements WorkflowEvent {
	private StateChangeReason reason;
	
	public BlogPostStateInitEvent(Object src, BlogPost page, PageState oldState, PageState newState, StateChangeReason reason) {
		super(src, page, oldState, newState);
		this.reason = reason;
	}
	
	/**
	 * Returns the reason as passed in, which may be null because the constructor does not check
	 * it.
	 */
	public StateChangeReason getReason() {
		return reason;
	}

}
