/*
 * Announces a workflow parameter removed from a space. It reuses the base event's space, parameter
 * and parameter map, and adds only its own event type for listeners.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowParameterRemovedEvent;
import com.brineren.workflow.model.WorkflowParameter;

public class SpaceWorkflowParameterRemovedEventImpl extends SpaceWorkflowParameterEventImpl
        implements SpaceWorkflowParameterRemovedEvent {

	public SpaceWorkflowParameterRemovedEventImpl(Space space, WorkflowParameter workflowParameter) {
		super(space, workflowParameter);
	}
}
