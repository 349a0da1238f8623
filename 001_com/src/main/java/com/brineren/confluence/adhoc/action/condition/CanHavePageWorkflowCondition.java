/*
 * Shows an item when the canHavePageWorkflow permission rule accepts the page. The rule receives a
 * flag read once from the checkTaskable parameter in init, so the same class can back web items
 * that do or do not ask for that extra check.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.PluginParseException;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rules.permission.PermissionRule;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class CanHavePageWorkflowCondition extends AbstractPageWorkflowCondition {

	public CanHavePageWorkflowCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager,
			@Qualifier("canHavePageWorkflow") PermissionRule canHavePageWorkflow
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.canHavePageWorkflow = canHavePageWorkflow;
	}

	/**
	 * Stays false unless init sees checkTaskable set to true.
	 */
	private boolean checkTaskable = false;

	private final PermissionRule canHavePageWorkflow;

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = getPage(context);

		if (page == null) {
			return false;
		}

		// The flag is passed through unchanged; how it changes the outcome is up to the injected
		// rule.
		return canHavePageWorkflow.validate(page, checkTaskable);
	}

	@Override
	public void init(Map<String, String> parameters) throws PluginParseException {
		super.init(parameters);

		// Only the text true, in any case, enables it; a missing parameter gives null and
		// equalsIgnoreCase then yields false.
		checkTaskable = "true".equalsIgnoreCase(parameters.get("checkTaskable"));
	}

}
