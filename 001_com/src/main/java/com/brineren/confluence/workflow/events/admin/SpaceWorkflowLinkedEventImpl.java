/*
 * Announces a space workflow link. It passes the space and the workflow to the shared base and
 * adds only its own event type.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowLinkedEvent;
import com.brineren.workflow.model.Workflow;

public class SpaceWorkflowLinkedEventImpl extends WorkflowSpaceEventImpl implements SpaceWorkflowLinkedEvent {

	public SpaceWorkflowLinkedEventImpl(Space space, Workflow workflow) {
		super(space, workflow);
	}
}
