/*
 * Event raised when a workflow template is enabled. It keeps the given workflow, which may be
 * null, and getWorkflow returns it directly.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowTemplateEnabledEvent;
import com.brineren.workflow.model.Workflow;

public class WorkflowTemplateEnabledEventImpl implements WorkflowTemplateEnabledEvent {
	protected final Workflow workflow;

	public WorkflowTemplateEnabledEventImpl(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
