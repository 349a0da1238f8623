package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

/**
 * Task updated, the new and the previous task are provided.
 */
public class BlogPostTaskUpdatedEvent extends BlogPostEvent implements TaskUpdatedEvent {

	/**
	 * task holds the values after the update and oldTask those before it. Listeners compare the
	 * two.
	 */
	private PageState state;
	private PageTask task, oldTask;
	
	public BlogPostTaskUpdatedEvent(Object src, BlogPost blogpost, PageState state, PageTask task, PageTask oldTask) {
		super(src, blogpost);
		this.state = state;
		this.task = task;
		this.oldTask = oldTask;
	}

	@Override
	public PageState getState() {
		return state;
	}

	@Override
	public PageTask getTask() {
		return task;
	}
	
	@Override
	public PageTask getOldTask() {
		return oldTask;
	}
	
}
