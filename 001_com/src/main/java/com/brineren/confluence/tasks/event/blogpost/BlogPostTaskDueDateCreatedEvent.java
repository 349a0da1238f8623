/*
 * Blog post task event for a created due date, exposed as TaskUpdatedEvent so listeners can
 * compare the current task with the earlier task object stored here.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

public class BlogPostTaskDueDateCreatedEvent extends BlogPostTaskEvent implements TaskUpdatedEvent {

	private PageTask oldTask;
	
	/**
	 * oldTask is stored as given, with no null check.
	 */
	public BlogPostTaskDueDateCreatedEvent(Object src, BlogPost blogpost, PageState state, PageTask task, PageTask oldTask) {
		super(src , blogpost, state, task);
		this.oldTask = oldTask;
	}
	
	@Override
	public PageTask getOldTask() {
		return this.oldTask;
	}
}
