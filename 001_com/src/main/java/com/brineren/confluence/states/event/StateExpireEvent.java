/*
 * Event for a page whose state expired, holding the page, the expired PageState and the
 * PageStateTimer. It serves as both a Confluence content event and a workflow expiry event, and
 * its toString builds a one-line log entry dated by the state.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.timers.TimerUtils;

public class StateExpireEvent extends ContentEvent implements 
		StateEvent, com.brineren.workflow.event.StateExpireEvent {
	private final PageState state;
	private final PageStateTimer pageStateTimer;
	private final AbstractPage page;

	public StateExpireEvent(Object src, AbstractPage page, PageState state, PageStateTimer pageStateTimer) {
		super(src);
		this.state = state;
		this.pageStateTimer = pageStateTimer;
		this.page = page;
	}
	
	@Override
	public PageState getState() {
		return state;
	}

	public PageStateTimer getPageStateTimer() {
		return pageStateTimer;
	}
	
	public AbstractPage getAbstractPage() {
		return page;
	}
	
	@Override
	public String toString() {
		// Gives an empty string when the state or page is missing, so the date lookup below never
		// runs on null.
		if (state == null || getContent() == null) return "";
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(state.getDate()));
		sb.append(" ");
		sb.append(getContent());
		sb.append(" expired");
		// The activity text is appended right after "expired" with no space between them.
		sb.append(Activity.toString(state));
		return sb.toString();
	}

	/**
	 * Get the content this event happened on, that is, the Content that was created, viewed, removed, etc
	 *
	 * @return the event's content
	 */
	public ContentEntityObject getContent()
	{
		// Returns the page passed to the constructor, so a null page makes toString return an
		// empty string.
		return page;
	}
}
