/*
 * Event raised when a workflow template is disabled. It stores the given workflow unchecked, and
 * getWorkflow returns that same reference.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowTemplateDisabledEvent;
import com.brineren.workflow.model.Workflow;

public class WorkflowTemplateDisabledEventImpl implements WorkflowTemplateDisabledEvent {
	protected final Workflow workflow;

	public WorkflowTemplateDisabledEventImpl(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
