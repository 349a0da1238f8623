/*
 * Tells listeners that a workflow parameter changed on one page, while that page was in a given
 * workflow state. It holds the page, the state and the parameter as final values set once in the
 * constructor, and it exposes the page as content.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.WorkflowPageParameterUpdatedEvent;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.WorkflowParameter;

public class WorkflowPageParameterUpdatedEventImpl extends ContentEvent implements WorkflowPageParameterUpdatedEvent {

	private final PageState state;
	private final AbstractPage page;
	private final WorkflowParameter workflowParameter;

	public WorkflowPageParameterUpdatedEventImpl(Object src, AbstractPage page, PageState state, WorkflowParameter workflowParameter) {
		super(src);
		this.state=state;
		this.page=page;
		this.workflowParameter=workflowParameter;
	}

	@Override
	public State getState() {
		return state;
	}
	
	@Override
	public WorkflowParameter getWorkflowParameter() {
		return workflowParameter;
	}

	@Override
	public ContentEntityObject getContent() {
		return page;
	}

	@Override
	public String toString() {
		// The text lists all three fields in order, in the form
		// "WorkflowPageParameterUpdatedEventImpl [state=<state>, page=<page>,
		// workflowParameter=<param>]".
		return "WorkflowPageParameterUpdatedEventImpl [state=" + state + ", page=" + page + ", workflowParameter=" + workflowParameter + "]";
	}

}
