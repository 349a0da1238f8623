/*
 * Base for task events made without any page: it builds a PageTask from the name alone and, with
 * the second constructor, a PageState from a state name. Page and content are always null.
 */
package com.brineren.confluence.tasks.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.TaskType;
import com.opensymphony.util.TextUtils;

/**
 * Task event built from a task name only, without page or content.
 */
public class DummyTaskEvent extends ConfluenceEvent implements TaskEvent {

	/**
	 * One shared placeholder object is passed to the superclass as the source for every instance,
	 * because no real source exists.
	 */
	private static final Object SOURCE = new Object();
	private PageTask pageTask;
	private PageState pageState = null;
	
	/**
	 * Ugly unchecked creation of Task with name but no content/page
	 */
	public DummyTaskEvent(String taskName){
		super(SOURCE);
		// A null or empty name leaves the task null, so getTask can return null.
		if(TextUtils.stringSet(taskName)) {
			this.pageTask = new PageTask(null, taskName, TaskType.DEFAULT, null);
		}
	}
	
	public DummyTaskEvent(String taskName, String state) {
		this(taskName);
		this.pageState = new PageState(state);
	}
	
	@Override
	public PageState getState() {
		return pageState;
	}

	@Override
	public PageTask getTask() {
		return pageTask;
	}

	@Override
	public AbstractPage getAbstractPage() {
		return null;
	}

	@Override
	public ContentEntityObject getContent() {
		return null;
	}

}
