/*
 * Shows an item only when the page's space resolves to a non-blank default approval workflow. The
 * sample workflows are registered first if required, so that lookup can find them on a fresh
 * setup.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CanHaveApprovalWorkflowCondition extends AbstractPageWorkflowCondition {

	public CanHaveApprovalWorkflowCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = getPage(context);

		// Without a space key there is nothing to resolve the default workflow from, so the item
		// is hidden.
		if (page == null || page.getSpaceKey() == null) {
			return false;
		}

		// Registration must come before the lookup; otherwise a space relying on a sample workflow
		// would see no default and hide the item.
		workflowContainerManager.registerSampleWorkflowsIfRequired();

		String approvalWorkflow = workflowConfigurationManager.getDefaultApprovalWorkflow(page.getSpaceKey(), true);
		// A null, empty or whitespace-only name all count as no approval workflow.
		return StringUtils.isNotBlank(approvalWorkflow);
	}
}
