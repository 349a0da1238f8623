/*
 * Event tying a workflow to a space, usable both as a space event and as a workflow change event.
 * Both references are kept as given, without null checks.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.WorkflowSpaceEvent;
import com.brineren.workflow.event.admin.WorkflowChangeEvent;
import com.brineren.workflow.model.Workflow;

public class WorkflowSpaceEventImpl implements WorkflowSpaceEvent, WorkflowChangeEvent {
	protected final Space space;
	protected final Workflow workflow;

	public WorkflowSpaceEventImpl(Space space, Workflow workflow) {
		this.space = space;
		this.workflow = workflow;
	}

	public Space getSpace() {
		return space;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
