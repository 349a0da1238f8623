/*
 * Blog post event for a change from one PageState to another, serving as a Confluence blog post
 * event and a StateTransitionEvent. BlogPostStateInitEvent and
 * BlogPostStateTransitionOverrideEvent extend it to add a reason.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostStateTransitionEvent extends BlogPostEvent implements StateTransitionEvent {

	private final PageState oldState, newState;

	public BlogPostStateTransitionEvent(Object src, BlogPost blogPost, PageState oldState, PageState newState) {
		super(src, blogPost);
		this.oldState = oldState;
		this.newState = newState;
	}

	@Override
	public PageState getPreviousEvent() {
		return oldState;
	}

	@Override
	public PageState getState() {
		return newState;
	}

	@Override
	public String toString() {
		// No log line without a new state or content; only the old state may be null.
		if (newState == null || getContent() == null) return "";
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(newState.getDate()));

		sb.append(" ");
		sb.append(getContent());
		// With old state A and new state B the entry is the new state's date, the post, "changed
		// from A to B", a space and the new state's activity; without an old state it reads
		// "changed to B".
		if (oldState != null) {
			sb.append(" changed from ").append(oldState.getState()).append(" to ").append(newState.getState());
		} else {
			sb.append(" changed to ").append(newState.getState());
		}
		sb.append(" ").append(Activity.toString(newState));
		return sb.toString();
	}

	
}
