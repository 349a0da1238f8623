/*
 * Blog post event announcing that all tasks are complete; it carries the page state passed in,
 * which getState returns.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;

public class AllBlogPostTasksCompleteEvent extends BlogPostEvent implements AllTasksCompleteEvent {

	private PageState state;
	
	/**
	 * The state is stored as given, with no null check.
	 */
	public AllBlogPostTasksCompleteEvent(Object src, BlogPost blogPost, PageState state) {
		super(src, blogPost);
		this.state = state;
	}


	/**
	 * @return the state
	 */
	@Override
	public PageState getState() {
		return state;
	}

}
