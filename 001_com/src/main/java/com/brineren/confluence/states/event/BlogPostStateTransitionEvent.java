/*
 * Blog post event holding the page state before and after a change. The new state is returned as
 * the current state and the old one through getPreviousEvent, and toString turns the pair into a
 * log line.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

/**
 * When the state has actually changed.
 * 
 */
public class BlogPostStateTransitionEvent extends BlogPostEvent implements StateTransitionEvent {

	private PageState oldState, newState;
	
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
	
	/**
	 * TODO Return more meaningful event string
	 */
	@Override
	public String toString() {
		// The result is an empty string when the new state or the content is missing, since the
		// line starts with the new state's logged date.
		if(newState != null && getContent() != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
			// With no old state the text reads "changed to Y" instead of "changed from X to Y",
			// and the new state's activity text follows in both cases.
			if(oldState != null) {
				sb.append(" changed from ").append(oldState.getState()).append(" to ").append(newState.getState());
			} else {
				sb.append(" changed to ").append(newState.getState());
			}
			
			sb.append(" ").append(Activity.toString(newState));
			
			return sb.toString();
		} else {
			return "";
		}
	}
	
}
