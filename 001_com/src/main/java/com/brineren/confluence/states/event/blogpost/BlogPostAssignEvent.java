/*
 * Event for an assignment made on a blog post's page state, carrying the post, the PageState and
 * the Assignment. It serves as a Confluence blog post event, a state event and a workflow content
 * assignment event, and returns the same PageState both as the assignable and as the state.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.AssignEvent;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.workflow.event.ContentAssignEvent;

public class BlogPostAssignEvent extends BlogPostEvent implements AssignEvent, StateEvent, ContentAssignEvent {
	private final PageState pageState;
	private final Assignment assignment;
	
	public BlogPostAssignEvent(Object src, BlogPost blogPost, PageState pageState, Assignment assignment) {
		super(src, blogPost);
		this.pageState = pageState;
		this.assignment = assignment;
	}
	
	/**
	 * Current PageState is the Assignable.
	 */
	@Override
	public Assignable getAssignable() {
		return pageState;
	}
	
	@Override
	public Assignment getAssignment() {
		return assignment;
	}

	@Override
	public PageState getState() {
		return pageState;
	}
	
	@Override
	public String toString() {
		// Logs nothing without an assignment or content; otherwise the entry is the assignment's
		// date, the content, a space and the assignment's own text.
		if (assignment == null || getContent() == null) return "";
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate()));
		sb.append(" ");
		sb.append(getContent());
		sb.append(" ").append(assignment);
		return sb.toString();
	}

}
