/*
 * Passes the key "workflow" to its base expander and, when expanding, sets the response's workflow
 * to a new REST Workflow model built from the workflow carried by the request.
 */
package com.brineren.confluence.workflow.rest.expander.markup;

import com.brineren.confluence.workflow.rest.expander.AbstractExpander;
import com.brineren.confluence.workflow.rest.model.Workflow;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupRequest;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;

public class WorkflowMarkupExpander extends AbstractExpander<WorkflowMarkupRequest, WorkflowMarkupResponse> {
	
	public static final String EXPANDER = "workflow";
	
	public WorkflowMarkupExpander() {
		super(EXPANDER);
	}
	
	@Override
	public void expand(WorkflowMarkupResponse context, WorkflowMarkupRequest request) {
		context.workflow = new Workflow(request.workflow);
	}

	
}
