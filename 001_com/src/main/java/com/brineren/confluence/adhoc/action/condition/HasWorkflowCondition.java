/*
 * Decides whether page workflow UI is shown by combining five facts: page-level workflow presence,
 * space production workflows, licence status, the current user's draft-viewing permission and the
 * page's current workflow state. The state service and licence manager are protected fields, so
 * subclasses can use them.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class HasWorkflowCondition extends AbstractPageWorkflowCondition {

	protected final StateService stateService;
	protected final AdhocWorkflowsLicenseManager licenseManager;

	public HasWorkflowCondition(WorkflowContainerManager workflowContainerManager,
								AdhocWorkflowManager adhocWorkflowManager,
								WorkflowConfigurationManager workflowConfigurationManager,
								WorkflowPermissionManager workflowPermissionManager,
								StateService stateService,
								@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.stateService = stateService;
		this.licenseManager = licenseManager;
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = getPage(context);

		// All five facts are gathered before the boolean expression, so every service is called on
		// each evaluation, even when one clause alone would decide.
		boolean hasPageWorkflow = adhocWorkflowManager.hasWorkflow(page);
		boolean hasSpaceWorkflow = workflowContainerManager.hasProductionWorkflows(page);
		boolean isLicensed = licenseManager.isLicensed();
        boolean hasPermissionToViewDrafts = workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get());
        State currentState = stateService.getCurrentState(page);

		// Three ways to true: a page workflow with draft permission; a space workflow with a
		// current state and draft permission; or any space workflow when unlicensed. For example,
		// unlicensed with a space workflow but no draft permission gives true, while a page
		// workflow without draft permission and no space workflow gives false.
		return (hasPageWorkflow && hasPermissionToViewDrafts)
			|| (hasPermissionToViewDrafts && hasSpaceWorkflow && currentState != null)
			|| (hasSpaceWorkflow && !isLicensed);
	}
}
