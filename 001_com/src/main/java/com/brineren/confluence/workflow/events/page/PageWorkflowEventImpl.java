/*
 * Base event pairing a page with a workflow, usable as a page workflow event and as a workflow
 * change event. The added and deleted subclasses share these fields, which the getters return
 * unchecked.
 */
package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.events.AbstractPageWorkflowEvent;
import com.brineren.workflow.event.admin.WorkflowChangeEvent;
import com.brineren.workflow.model.Workflow;

public class PageWorkflowEventImpl implements AbstractPageWorkflowEvent, WorkflowChangeEvent {
	protected final Workflow workflow;
	protected final Page page;

	public PageWorkflowEventImpl(Page page, Workflow workflow) {
		this.workflow = workflow;
		this.page = page;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public Page getContent() {
		return page;
	}
}
