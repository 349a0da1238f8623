/*
 * Blog post event that records a chosen state, an optional comment and an assignment, each set
 * once at construction and only read back through the StateSelectEvent getters.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

/**
 * TODO State selection
 * TODO Assign
 * TODO Compulsory Assign
 */
public class BlogPostStateSelectEvent extends BlogPostEvent implements StateSelectEvent {

	private State selectedState;
	private Assignment assignment;
	private String comment;
	
	/**
	 * The parameter order differs from the field order, with the comment before the assignment, so
	 * callers must not swap them.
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
