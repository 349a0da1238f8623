package com.brineren.confluence.tasks.event.blogpost;

import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskAssignEvent extends BlogPostTaskUpdatedEvent implements TaskAssignEvent {

	private PageState state;
	private PageTask task;
	private Assignment assignment;
	/**
	 * True when the assignment was made as part of creating the task, not as a later reassignment.
	 */
	private boolean atTaskCreation;
	
	public BlogPostTaskAssignEvent(Object src, BlogPost blogPost, PageState state, PageTask task, Assignment assignment, boolean atTaskCreation) {
		super(src, blogPost, state, task, null, assignment.getPerformer());
		this.state = state;
		this.task = task;
		this.assignment = assignment;
		this.atTaskCreation = atTaskCreation;
	}

	@Override
	public Assignment getAssignment() {
		return assignment;
	}

	/**
	 * Returns the task, unlike BlogPostAssignEvent, which returns the page state.
	 */
	@Override
	public Assignable getAssignable() {
		return task;
	}

	@Override
	public PageTask getTask() {
		return task;
	}

	@Override
	public AbstractPage getAbstractPage() {
		return getBlogPost();
	}

	@Override
	public PageState getState() {
		return state;
	}
	
	@Override
	public String toString() {
		// The text is built only when the content, task and assignment are all present, for
		// example "<date> <content> got task Review <assignment>". Otherwise it is an empty
		// string.
		if(getContent() != null && task != null && assignment != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
			sb.append(" got task ").append(task.getName()).append(" ").append(assignment);
			
			return sb.toString();
		} else {	
			return "";
		}
	}
	
	@Override
	public boolean isAtTaskCreation() {
		return atTaskCreation;
	}
}
