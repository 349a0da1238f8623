/*
 * Transition event that adds a StateChangeReason to the old and new states kept by
 * BlogPostStateTransitionEvent, whose log text it inherits unchanged.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

public class BlogPostStateTransitionOverrideEvent extends BlogPostStateTransitionEvent implements WorkflowEvent {
	private final StateChangeReason reason;
	public BlogPostStateTransitionOverrideEvent(Object src, BlogPost blogPost, PageState oldState, PageState newState, StateChangeReason reason) {
		super(src, blogPost, oldState, newState);
		this.reason = reason;
	}
	public StateChangeReason getReason() {
		return reason;
	}
	
}
