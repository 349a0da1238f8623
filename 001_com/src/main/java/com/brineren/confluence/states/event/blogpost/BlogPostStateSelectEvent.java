/*
 * Blog post event recording a state a user picked, with a comment and the assignment made
 * alongside it; each value is stored as given and returned by the matching StateSelectEvent
 * getter.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

public class BlogPostStateSelectEvent extends BlogPostEvent implements StateSelectEvent {
	private final State selectedState;
	private final Assignment assignment;
	private final String comment;
	
	/**
	 * The comment argument comes before the assignment, unlike the field order, so callers must
	 * pass them in this sequence.
	 */
	public BlogPostStateSelectEvent(Object src, BlogPost blogPost, State selectedState, String comment, Assignment assignment) {
		super(src, blogPost);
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
