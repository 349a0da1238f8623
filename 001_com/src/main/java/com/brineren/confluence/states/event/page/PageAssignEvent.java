/*
 * Event published when a page's state gets an assignment. The same PageState object is returned
 * both as the assignable and as the state. toString builds a one-line log entry from the
 * assignment's date, the page and the assignment.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.AssignEvent;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.workflow.event.ContentAssignEvent;

public class PageAssignEvent extends PageEvent implements AssignEvent, StateEvent, ContentAssignEvent {
	private final PageState pageState;
	private final Assignment assignment;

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
		// Returns an empty string when either the assignment or the page is missing, because the
		// log line below reads both.
		if (assignment==null || getContent()==null)
			return "";
		StringBuffer sb=new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
		sb.append(" ").append(assignment);
		return sb.toString();
	}


}
