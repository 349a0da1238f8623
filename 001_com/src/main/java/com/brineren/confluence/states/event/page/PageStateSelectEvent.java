/*
 * Event recording that a state was selected on a page, with the chosen State, a comment and an
 * assignment. All three are fixed at construction and are only read afterward.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

public class PageStateSelectEvent extends PageEvent implements StateSelectEvent {
	private final State selectedState;
	private final Assignment assignment;
	private final String comment;

	/**
	 * The comment comes before the assignment in the argument list, the reverse of the field
	 * order, so callers must pass them in that order.
	 */
	public PageStateSelectEvent(Object source, Page page, State selectedState, String comment, Assignment assignment) {
        super(source,page);
		this.selectedState = selectedState;
		this.assignment = assignment;
		this.comment=comment;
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
