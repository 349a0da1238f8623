/*
 * Announces a disabled space workflow. It passes the space and the workflow to the shared base and
 * adds only its own event type.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowDisabledEvent;
import com.brineren.workflow.model.Workflow;

public class SpaceWorkflowDisabledEventImpl extends WorkflowSpaceEventImpl implements SpaceWorkflowDisabledEvent {

	public SpaceWorkflowDisabledEventImpl(Space space, Workflow workflow) {
		super(space, workflow);
	}
}
