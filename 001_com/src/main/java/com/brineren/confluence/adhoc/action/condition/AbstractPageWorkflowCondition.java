/*
 * Shared base for web-item conditions that decide whether workflow UI pieces appear. It holds the
 * four workflow managers that subclasses query and provides typed lookups of the page, space and
 * user from the rendering context map. init does nothing here, so subclasses that read parameters
 * override it and call super first.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public abstract class AbstractPageWorkflowCondition implements Condition {

	protected final WorkflowContainerManager workflowContainerManager;
	protected final AdhocWorkflowManager adhocWorkflowManager;
	protected final WorkflowConfigurationManager workflowConfigurationManager;
	protected final WorkflowPermissionManager workflowPermissionManager;

	public AbstractPageWorkflowCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager
	) {
		this.workflowContainerManager = workflowContainerManager;
		this.adhocWorkflowManager = adhocWorkflowManager;
		this.workflowConfigurationManager = workflowConfigurationManager;
		this.workflowPermissionManager = workflowPermissionManager;
	}

	/**
	 * No parameters are needed by default; subclasses that override this still call super.
	 */
	@Override
	public void init(Map<String, String> parameters) throws PluginParseException {

	}

	/**
	 * Returns null when the context has no page entry; a value of another type throws
	 * ClassCastException rather than returning null.
	 */
	protected AbstractPage getPage(Map<String, Object> context) {
		return (AbstractPage) context.get("page");
	}

	/**
	 * Same contract as getPage: absent means null, a wrong type throws.
	 */
	protected Space getSpace(Map<String, Object> context) {
		return (Space) context.get("space");
	}

	/**
	 * Reads the user from the context's user key, while some subclasses ignore this and take the
	 * user from AuthenticatedUserThreadLocal instead.
	 */
	protected ConfluenceUser getRemoteUser(Map<String, Object> context) {
		return (ConfluenceUser) context.get("user");

	}
}
