/*
 * Page event that carries a selected state, a comment and an assignment for StateSelectEvent
 * listeners; the three values are set once in the constructor and have no setters.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

/**
 * TODO State selection
 * TODO Assign
 * TODO Compulsory Assign
 * TODO Implement workflow.model.StateSelectEvent instead?
 * @see BlogPostStateSelectEvent
 */
public class PageStateSelectEvent extends PageEvent implements StateSelectEvent {

	private State selectedState;
	private Assignment assignment;
	private String comment;
	
	/**
	 * Takes the comment before the assignment, the reverse of the field order; nothing here checks
	 * either value for null.
	 */
	public PageStateSelectEvent(Object source, Page page, State selectedState, String comment, Assignment assignment) {
		super(source, page);
		this.selectedState = selectedState;
		this.assignment = assignment;
		this.comment = comment;
	}

	@Override
	public State getSelectedState() {
		return selectedState;
	}

	@Override
	public Assignment getAssignment() {
		return assignment;
	}

	@Override
	public String getComment() {
		return comment;
	}
	
}
