/*
 * Blog post task event that reports a deleted task through TaskDeletedEvent. It keeps its own
 * reference to the post, so getContent and getAbstractPage both return it, and it renders a
 * one-line log entry from the task.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.brineren.confluence.tasks.event.TaskDeletedEvent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskDeletedEvent extends BlogPostTaskEvent implements TaskDeletedEvent {
	
	/**
	 * This is the same object passed to the superclass, held here so the overrides below return it
	 * without a cast.
	 */
	private BlogPost post;
	
	public BlogPostTaskDeletedEvent(Object src, BlogPost blogPost, PageState state, PageTask task) {
		super(src , blogPost, state, task);
		this.post = blogPost;
	}
	
	@Override
	public ContentEntityObject getContent() {
		return post;
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return post;
	}

	public String toString() {
		// Content and task must both be non-null, otherwise an empty string is returned instead of
		// throwing. The entry reads: task date, post, then the quoted task name and Activity's
		// text for the task.
		if(this.getContent() != null && this.getTask() != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(this.getTask().getDate())).append(" ").append(this.getContent());
			sb.append(" ");
			sb.append("got task '").append(this.getTask().getName()).append("' deleted ").append(Activity.toString(this.getTask()));
			return sb.toString();
		}
		else
			return "";
	}
}
