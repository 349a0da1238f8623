/*
 * Event recording that an assignment was removed from a page's state. It holds the PageState,
 * which it returns both as the state and as the assignable. Its Assignment is the workflow model
 * type, not the one PageAssignEvent carries.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.model.Assignment;

public class PageUnassignEvent extends PageEvent implements StateEvent, ContentUnassignEvent {
	private final PageState pageState;
	private final Assignment assignment;

	public PageUnassignEvent(Object src, Page page, PageState pageState, Assignment assignment) {
		super(src, page);
		this.pageState = pageState;
		this.assignment = assignment;
	}

	/**
	 * Not marked as an override, and returns the same object as getState.
	 */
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
