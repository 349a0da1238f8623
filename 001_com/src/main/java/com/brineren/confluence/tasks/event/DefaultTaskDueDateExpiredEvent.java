package com.brineren.confluence.tasks.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.Task;

/**
 * This is not a page or blog post event, so it accepts any AbstractPage. getContent returns that
 * page, and getState exposes it as the workflow State type.
 */
public class DefaultTaskDueDateExpiredEvent extends ConfluenceEvent implements TaskDueDateExpiredEvent {
	PageTask task;
	AbstractPage page;
	PageState state;
	
	public DefaultTaskDueDateExpiredEvent(Object source, PageTask task, AbstractPage page, PageState state) {
		super(source);
		this.task = task;
		this.page = page;
		this.state = state;
	}

	@Override
	public Task getTask() {
		return task;
	}

	@Override
	public ContentEntityObject getContent() {
		return page;
	}

	@Override
	public State getState() {
		return state;
	}

}
