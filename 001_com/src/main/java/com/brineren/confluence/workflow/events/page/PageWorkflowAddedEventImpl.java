/*
 * Marks a workflow added to a page. All state and getters come from PageWorkflowEventImpl through
 * super.
 */
package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.Workflow;

public class PageWorkflowAddedEventImpl extends PageWorkflowEventImpl {
	public PageWorkflowAddedEventImpl(Page page, Workflow workflow) {
		super(page, workflow);
	}
}
