/*
 * Announces a workflow parameter added to a space. It reuses the base event's space, parameter and
 * parameter map, and adds only its own event type for listeners.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowParameterAddedEvent;
import com.brineren.workflow.model.WorkflowParameter;

public class SpaceWorkflowParameterAddedEventImpl extends SpaceWorkflowParameterEventImpl
        implements SpaceWorkflowParameterAddedEvent {

	public SpaceWorkflowParameterAddedEventImpl(Space space, WorkflowParameter workflowParameter) {
		super(space, workflowParameter);
	}
}
