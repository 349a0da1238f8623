/*
 * Page event recording a move from an old page state to a new one, with the new state as the
 * current state. Unlike the blog post version, it also carries an initial flag and a source event
 * name, which callers may change after construction.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

/**
 * When the state has actually changed.
 * @see BlogPostStateTransitionEvent
 */
public class PageStateTransitionEvent extends PageEvent implements StateTransitionEvent {

	private final PageState oldState;
	private final PageState newState;
	/**
	 * Transient, so it is left out when the event is serialized and reads back as false; it is
	 * false until setInitial is called.
	 */
	private transient boolean initial;
	private String sourceEvent = "statechanged";
	
	public PageStateTransitionEvent(Object src, Page page, PageState oldState, PageState newState) {
		super(src, page);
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
	
	public boolean isInitial() {
		return initial;
	}

	public void setInitial(boolean initial) {
		this.initial = initial;
	}
	
	/**
	 * What event caused this? Defaults to "statechanged".
	 */
	public String getSourceEvent() {
		return sourceEvent;
	}

	public void setSourceEvent(String sourceEvent) {
		this.sourceEvent = sourceEvent;
	}

	/**
	 * TODO Return more meaningful event string
	 */
	@Override
	public String toString() {
		// Returns an empty string if the new state or the content is null; with both states
		// present the line reads like "<date> <content> changed from X to Y", followed by the new
		// state's activity text.
		if(newState != null && getContent() != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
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
