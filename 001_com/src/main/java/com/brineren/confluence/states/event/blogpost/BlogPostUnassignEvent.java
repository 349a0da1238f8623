/*
 * Blog post event for taking an assignment off a page state, holding the PageState and the removed
 * assignment. Unlike BlogPostAssignEvent it uses the workflow model Assignment type and does not
 * implement AssignEvent, yet still exposes the state through getAssignable.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.model.Assignment;

public class BlogPostUnassignEvent extends BlogPostEvent implements StateEvent, ContentUnassignEvent {

	private final PageState pageState;
	private final Assignment assignment;

	public BlogPostUnassignEvent(Object src, BlogPost page, PageState pageState, Assignment assignment) {
		super(src, page);
		this.pageState = pageState;
		this.assignment = assignment;
	}
	
	public Assignable getAssignable() {
		return pageState; // we are unassigning the page state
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
