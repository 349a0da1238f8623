/*
 * Page counterpart of the blog post assign event: it holds a page state and an assignment, exposes
 * the state both as the state and as the assignable, and formats a log line from them.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.workflow.event.ContentAssignEvent;

/**
 * @see BlogPostAssignEvent
 */
public class PageAssignEvent extends PageEvent implements AssignEvent, StateEvent, ContentAssignEvent {
	private PageState pageState;
	private Assignment assignment;
	
	public PageAssignEvent(Object src, Page page, PageState pageState, Assignment assignment) {
		super(src, page);
		this.pageState = pageState;
		this.assignment = assignment;
	}

	@Override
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
	
	@Override
	public String toString() {
		// Both the assignment and the content must be non-null; otherwise an empty string comes
		// back, because the line starts with the assignment's logged date.
		if(assignment != null && getContent() != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
			sb.append(" ").append(assignment);
			return sb.toString();
		} else {	
			return "";
		}
	}
}
