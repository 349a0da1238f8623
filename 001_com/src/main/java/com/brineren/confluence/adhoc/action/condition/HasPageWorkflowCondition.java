/*
 * Shows an item when the hasPageWorkflow permission rule accepts the page. The rule gets a flag
 * read once from the hiddenStates parameter in init, so one class serves web items with and
 * without it.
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

public class HasPageWorkflowCondition extends AbstractPageWorkflowCondition {

	public HasPageWorkflowCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager,
			@Qualifier("hasPageWorkflow") PermissionRule hasPageWorkflow
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.hasPageWorkflow = hasPageWorkflow;
	}

	/**
	 * False until init reads the parameter; a missing parameter leaves it false.
	 */
	private boolean hiddenStates;

	private final PermissionRule hasPageWorkflow;

	@Override
	public void init(Map<String, String> parameters) throws PluginParseException {
		super.init(parameters);

		// Only true in any case enables the flag; any other value, or none, gives false.
		hiddenStates = "true".equalsIgnoreCase(parameters.get("hiddenStates"));

	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = getPage(context);

		if (page == null) {
			return false;
		}

		// The rule alone decides; this class adds only the null-page guard.
		return hasPageWorkflow.validate(page, hiddenStates);
	}
}
