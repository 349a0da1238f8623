/*
 * Event raised when a workflow template is edited. It carries just the workflow reference passed
 * in, which getWorkflow returns unchanged.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowTemplateEditedEvent;
import com.brineren.workflow.model.Workflow;

public class WorkflowTemplateEditedEventImpl implements WorkflowTemplateEditedEvent {
	protected final Workflow workflow;

	public WorkflowTemplateEditedEventImpl(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
