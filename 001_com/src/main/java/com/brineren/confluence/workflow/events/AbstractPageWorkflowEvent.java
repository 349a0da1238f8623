/*
 * Contract for workflow events that expose the page they concern.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;

public interface AbstractPageWorkflowEvent {

	public AbstractPage getContent();
}
