/*
 * Announces a deleted workflow template in a space. It passes the space and the workflow to the
 * shared base and adds only its own event type.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowTemplateDeletedEvent;
import com.brineren.workflow.model.Workflow;

public class SpaceWorkflowTemplateDeletedEventImpl extends WorkflowSpaceEventImpl implements SpaceWorkflowTemplateDeletedEvent {

	public SpaceWorkflowTemplateDeletedEventImpl(Space space, Workflow workflow) {
		super(space, workflow);
	}
}
