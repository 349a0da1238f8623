/*
 * Base class for page task events. It extends the platform PageEvent and adds the workflow state
 * and the affected task, both set only in the constructor and then read through getters.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

public class PageTaskEvent extends PageEvent {
	private PageState state;
	private PageTask task;
	
	public PageTaskEvent(Object src, Page page, PageState state, PageTask task) {
		super(src, page, false);
		this.state = state;
		this.task = task;
	}
	
	public PageState getState() {
		return state;
	}
	
	public PageTask getTask() {
		return task;
	}
	
	/**
	 * Returns the event's page as AbstractPage, matching BlogPostTaskEvent so callers can treat
	 * both kinds of event alike.
	 */
	public AbstractPage getAbstractPage() {
		return getPage();
	}
}
