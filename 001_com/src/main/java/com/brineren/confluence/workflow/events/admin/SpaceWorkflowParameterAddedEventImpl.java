package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.WorkflowParameter;

/**
 * Adds no data; the type marks a parameter added to the space.
 */
public class SpaceWorkflowParameterAddedEventImpl extends SpaceWorkflowParameterEventImpl {

	public SpaceWorkflowParameterAddedEventImpl(Space space, WorkflowParameter workflowParameter) {
		super(space, workflowParameter);
	}
}
