/*
 * Announces a space workflow unlink. It passes the space and the workflow to the shared base and
 * adds only its own event type.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowUnlinkedEvent;
import com.brineren.workflow.model.Workflow;

public class SpaceWorkflowUnlinkedEventImpl extends WorkflowSpaceEventImpl implements SpaceWorkflowUnlinkedEvent {

	public SpaceWorkflowUnlinkedEventImpl(Space space, Workflow workflow) {
		super(space, workflow);
	}
}
