package com.brineren.confluence.states.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Holds the PageState whose expiry changed and its page; no timer is carried here.
 */
public class StateExpiryUpdatedEvent extends ContentEvent implements 
		StateEvent, com.brineren.workflow.event.StateExpiryUpdatedEvent {
	private final PageState state;
	private final AbstractPage page;

	public StateExpiryUpdatedEvent(Object src, AbstractPage page, PageState state) {
		super(src);
		this.state = state;
		this.page = page;
	}
	
	@Override
	public PageState getState() {
		return state;
	}
	
	public AbstractPage getAbstractPage() {
		return page;
	}
	
	/**
	 * Get the content this event happened on, that is, the Content that was created, viewed, removed, etc
	 *
	 * @return the event's content
	 */
	public ContentEntityObject getContent()
	{
		return page;
	}
	
	@Override
	public String toString() {
		// Returns an empty string when state or page is missing, because both are needed for the
		// text.
		if (state == null || getContent() == null) return "";
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(state.getDate()));
		sb.append(" ");
		sb.append(getContent());
		// The log text says "expiry updated", so it differs from the wording StateExpireEvent uses.
		sb.append(" expiry updated");
		sb.append(Activity.toString(state));
		return sb.toString();
	}
	
}
