/*
 * Marks a workflow removed from a page. It passes both arguments unchanged to
 * PageWorkflowEventImpl.
 */
package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.workflow.model.Workflow;

public class PageWorkflowDeletedEventImpl extends PageWorkflowEventImpl {
	public PageWorkflowDeletedEventImpl(Page page, Workflow workflow) {
		super(page, workflow);
	}
}
