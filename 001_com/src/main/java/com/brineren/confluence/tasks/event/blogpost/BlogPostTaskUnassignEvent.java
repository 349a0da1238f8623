/*
 * Blog post task event for removing an assignment. It builds on BlogPostTaskUpdatedEvent and is
 * exposed as TaskAssignEvent. It keeps the Assignment, returns the task as its Assignable and
 * formats both into a one-line log entry.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskUnassignEvent extends BlogPostTaskUpdatedEvent implements TaskAssignEvent {
	
	private Assignment assignment;
	
	public BlogPostTaskUnassignEvent(Object src, BlogPost blogPost, PageState state, PageTask task, Assignment assignment) {
		// assignment must be non-null, since its performer is read before the field is set. Null
		// goes into the superclass slot just before the performer.
		super(src, blogPost, state, task, null, assignment.getPerformer());
		this.assignment = assignment;
	}

	@Override
	public Assignment getAssignment() {
		return assignment;
	}
	
	@Override
	public Assignable getAssignable() {
		return getTask();
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return getBlogPost();
	}
	
	@Override
	public String toString() {
		// Content, task and assignment must all be non-null, or an empty string is returned. The
		// entry starts with the assignment's date, not the task's date.
		if(getContent() != null && this.getTask() != null && this.assignment != null) {
			StringBuffer sb = new StringBuffer( TimerUtils.logDate(this.assignment.getDate())).append( " ").append( this.getContent());
	
			sb.append(" got task ").append(this.getTask().getName()).append(" ").append(this.assignment);
			return sb.toString();
		}
		else
			return "";
	}

	@Override
	public boolean isAtTaskCreation() {
		// Always false, so an unassignment is never reported as happening at task creation.
		return false;
	}
}
