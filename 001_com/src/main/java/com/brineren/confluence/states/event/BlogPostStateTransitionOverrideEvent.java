/*
 * Blog post state-transition event that is also a WorkflowEvent. The post and the old and new
 * states are handed to BlogPostStateTransitionEvent, and only the StateChangeReason is stored in
 * this class.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

/**
 * Fired when the state transition of a blogpost is overridden
 *
 */
public class BlogPostStateTransitionOverrideEvent extends BlogPostStateTransitionEvent implements WorkflowEvent {
	
	private StateChangeReason reason;
	
	/**
	 * The reason is stored without a null check, so getReason returns null if null was passed.
	 */
	public BlogPostStateTransitionOverrideEvent(Object src, BlogPost blogPost, PageState oldState, PageState newState, StateChangeReason reason) {
		super(src, blogPost, oldState, newState);
		this.reason = reason;
	}

	public StateChangeReason getReason() {
		return reason;
	}
}
