/*
 * Base class for blog post task events. It extends the platform BlogPostEvent and adds the
 * workflow state and the task the event concerns. Both are set once in the constructor and are
 * only read afterwards.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

public class BlogPostTaskEvent extends BlogPostEvent {
	private PageState state;
	private PageTask task;
	
	public BlogPostTaskEvent(Object src, BlogPost blogPost, PageState state, PageTask task) {
		super(src, blogPost, false);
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
	 * Returns the post held by the platform event, typed as AbstractPage to match PageTaskEvent's
	 * method of the same name.
	 */
	public AbstractPage getAbstractPage() {
		return getBlogPost();
	}
}
