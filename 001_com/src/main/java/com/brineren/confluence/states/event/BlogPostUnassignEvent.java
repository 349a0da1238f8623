/*
 * Blog post event for an unassignment, carrying a page state, which is returned both as the state
 * and as the assignable, together with an assignment.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.model.Assignment;

public class BlogPostUnassignEvent extends BlogPostEvent implements StateEvent, ContentUnassignEvent  {
	private PageState pageState;
	/**
	 * This field uses the workflow model Assignment type, unlike the states model Assignment held
	 * by the assign events in this package.
	 */
	private Assignment assignment;
	
	public BlogPostUnassignEvent(Object src, BlogPost page, PageState pageState, Assignment assignment) {
		super(src, page);
		this.pageState = pageState;
		this.assignment = assignment;
	}

	public Assignable getAssignable() {
		return pageState;
	}
	
	@Override
	public PageState getState() {
		return pageState;
	}
	
	@Override
	public Assignment getAssignment() {
		return assignment;
	}
}
