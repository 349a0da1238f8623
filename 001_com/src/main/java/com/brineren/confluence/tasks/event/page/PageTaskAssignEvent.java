package com.brineren.confluence.tasks.event.page;

import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Task assigned. Assignment is provided in <code>assignment</code>. 
 * 
 */
public class PageTaskAssignEvent extends PageTaskUpdatedEvent implements TaskAssignEvent {

	/**
	 * A task assignment is treated as a task update with an added assignment.
	 */
	private Assignment assignment;
	private boolean atTaskCreation;
	
	public PageTaskAssignEvent(Object src, Page page, PageState state, PageTask task, Assignment assignment, boolean atTaskCreation) {
		// Null is passed as the previous task, because the assignment does not change the task's
		// own fields.
		super(src, page, state, task, null, assignment.getPerformer());
		this.assignment = assignment;
		this.atTaskCreation = atTaskCreation;
	}

	/**
	 * Returns the task, not the page state as PageAssignEvent does.
	 */
	@Override
	public Assignable getAssignable() {
		return getTask();
	}
	
	@Override
	public Assignment getAssignment() {
		return assignment;
	}

	@Override
	public AbstractPage getAbstractPage() {
		return getPage();
	}
	
	@Override
	public String toString() {
		// All three values are needed for the log text, for example "<date> <page> got task
		// 'Review' <assignment>". Otherwise it returns an empty string.
		if(getContent() != null && getTask() != null && assignment != null) {
			StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
			sb.append(" got task '").append(this.getTask().getName()).append("' ").append(assignment);
			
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
