/*
 * Blog post event that carries a page state and an assignment, so listeners for assign, state or
 * content assign events can all read the same object. The page state is returned both as the state
 * and as the assignable, and toString builds a one-line log entry from the parts.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.workflow.event.ContentAssignEvent;

/**
 * XXX: Extend AssignEvent instead with delegation?
 * 
 */
public class BlogPostAssignEvent extends BlogPostEvent implements AssignEvent, StateEvent, ContentAssignEvent {
	private PageState pageState;
	private Assignment assignment;
	
	public BlogPostAssignEvent(Object src, BlogPost blogPost, PageState pageState, Assignment assignment) {
		super(src, blogPost);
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
		// The result is an empty string unless both the assignment and the content are present;
		// otherwise it is the logged assignment date, the content and the assignment, joined by
		// single spaces.
		if(assignment != null && getContent() != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
			sb.append(" ").append(assignment);
			return sb.toString();
		} else {	
			return "";
		}
	}
}
