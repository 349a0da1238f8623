/*
 * Page task event that reports a deleted task through TaskDeletedEvent. It keeps a final reference
 * to the page, so getContent and getAbstractPage both return it, and it builds a one-line log
 * entry from the task.
 */
package com.brineren.confluence.tasks.event.page;

import com.brineren.confluence.tasks.event.TaskDeletedEvent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class PageTaskDeletedEvent extends PageTaskEvent implements TaskDeletedEvent {
	
	/**
	 * This is the same page given to the superclass, stored here so the overrides return it
	 * directly.
	 */
	private final Page page;
	
	public PageTaskDeletedEvent(Object src, Page page, PageState state, PageTask task) {
		super(src , page, state, task);
		this.page = page;
	}
	
	@Override
	public ContentEntityObject getContent() {
		return page;
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return page;
	}

	public String toString() {
		// An empty string is returned unless content and task are both non-null. Otherwise the
		// entry is the task date, page, the quoted task name and Activity's text for the task.
		if(this.getContent() != null && this.getTask() != null) {
			StringBuffer sb = new StringBuffer( TimerUtils.logDate(this.getTask().getDate())).append( " ").append( this.getContent());
			sb.append(" ");
			sb.append("got task '").append(this.getTask().getName()).append("' deleted ").append(Activity.toString(this.getTask()));
			return sb.toString();
		}
		else
			return "";
	}
}
