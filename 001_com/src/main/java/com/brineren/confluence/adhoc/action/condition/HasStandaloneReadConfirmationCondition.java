/*
 * Shows an item only for a page in a space whose workflows are marked as a standalone read
 * confirmation. It reads the page's workflows from the accessor and hides the item when there are
 * none.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public class HasStandaloneReadConfirmationCondition extends AbstractPageWorkflowCondition {

	private final WorkflowAccessor workflowAccessor;

	public HasStandaloneReadConfirmationCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager,
			WorkflowAccessor workflowAccessor
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.workflowAccessor = workflowAccessor;
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = getPage(context);

		// Pages without a space key are skipped before the workflow lookup.
		if (page == null || page.getSpaceKey() == null) {
			return false;
		}

		PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
		// A page with no workflows yields null here, which hides the item rather than throwing.
		return pageWorkflows != null && pageWorkflows.isStandAloneReadAck();
	}
}
