/*
 * Shows a page web item only when the page from the context has space-level production workflows,
 * as reported by the workflow container manager. Unlike the sibling page conditions, it ignores
 * user permissions, licensing and page-level workflows.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public class HasSpaceWorkflowCondition extends AbstractPageWorkflowCondition {

	public HasSpaceWorkflowCondition(WorkflowContainerManager workflowContainerManager,
									 AdhocWorkflowManager adhocWorkflowManager,
									 WorkflowConfigurationManager workflowConfigurationManager,
									 WorkflowPermissionManager workflowPermissionManager) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		// Page resolution is inherited from the base condition.
		AbstractPage page = getPage(context);
		return workflowContainerManager.hasProductionWorkflows(page);
	}
}
