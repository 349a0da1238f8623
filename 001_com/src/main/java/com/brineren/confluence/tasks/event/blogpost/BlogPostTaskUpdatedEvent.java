package com.brineren.confluence.tasks.event.blogpost;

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
	private final String performer;
	

	/**
	 * The user who changed the task.
	 */
	public BlogPostTaskUpdatedEvent(Object src, BlogPost blogpost, PageState state, PageTask task, PageTask oldTask, String performer) {
		super(src, blogpost);
		this.state = state;
		this.task = task;
		this.oldTask = oldTask;
		this.performer = performer;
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
	

	public String getPerformer() {
		return performer;
	}
}
