/*
 * Decides whether workflow action menus appear. With a space in context it uses that space's
 * setting, treating an unset value as enabled; without a space it falls back to the global
 * setting. A context with neither page nor space is logged as a warning but still uses the global
 * value.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HasMenuActionsEnabled extends AbstractPageWorkflowCondition {

	private static final Logger log = LoggerFactory.getLogger(HasMenuActionsEnabled.class);

	public HasMenuActionsEnabled(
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
		Space space = getSpace(context);

		// The warning includes the whole context map to help trace which screen rendered without a
		// page or space.
		if (page == null && space == null) {
			log.warn("No page nor space found for context {}", context);
			return workflowConfigurationManager.getActionMenuEnabled();
		}

		// A page without a space entry in the context also lands here and uses the global setting.
		if (space == null) {
			return workflowConfigurationManager.getActionMenuEnabled();
		}

		Boolean value = workflowConfigurationManager.getActionMenuEnabled(space.getKey(), true);

		// No stored value for the space means enabled, so menus show until a space explicitly
		// turns them off.
		if (value == null) {
			return true;
		}

		return value;
	}
}
