/*
 * Event raised when a workflow template is deleted. It holds only the given workflow reference,
 * which getWorkflow returns as is, without checks.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowTemplateDeletedEvent;
import com.brineren.workflow.model.Workflow;

public class WorkflowTemplateDeletedEventImpl implements WorkflowTemplateDeletedEvent {
	protected final Workflow workflow;

	public WorkflowTemplateDeletedEventImpl(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
