/*
 * Shows an item only when the workflow permission manager says the current user may view drafts of
 * the context page; the user comes from the thread-local, not from the context map.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public class CanViewDraftsCondition extends AbstractPageWorkflowCondition {


	public CanViewDraftsCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> params) {
		// The page is passed as found, so a context without a page hands null to canViewDrafts and
		// the outcome depends on that manager.
		return workflowPermissionManager.canViewDrafts(getPage(params), AuthenticatedUserThreadLocal.get());
	}


}
