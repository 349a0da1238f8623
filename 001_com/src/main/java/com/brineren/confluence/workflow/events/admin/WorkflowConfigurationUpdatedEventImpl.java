/*
 * Carries a configuration change as an event: the current settings map and, when known, the
 * settings map from before the change. Both maps are stored exactly as passed and returned as they
 * are by the getters, so the event keeps no copy of its own. A listener therefore sees any later
 * change the owner makes to those maps. Callers of getOldConfig must allow for null, because the
 * one-argument constructor leaves it unset.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowConfigurationUpdatedEvent;

import java.util.Map;

public class WorkflowConfigurationUpdatedEventImpl implements WorkflowConfigurationUpdatedEvent {
	/**
	 * Setting names are exposed as public constants so that other code can refer to them. The
	 * class itself stores whatever map it is given and never checks its keys against these names.
	 */
	public static final String CONFIG_WORKFLOW_VISIBILITY = "workflowVisibility";
	public static final String CONFIG_TASK_MODE = "taskMode";
	public static final String CONFIG_STATE_TASK_BEHAVIOUR = "stateTaskBehaviour";
	public static final String CONFIG_DEFAULT_APPROVAL_WORKFLOW = "defaultApprovalWorkflow";
	public static final String CONFIG_REQUIRE_APPROVAL_COMMENT = "requireApprovalComment";
	public static final String CONFIG_RESET_APPROVAL = "resetApproval";
	public static final String CONFIG_USAGE_STATS = "usageStats";
	public static final String CONFIG_SPACE_WORKFLOW_SPACES = "spaceWorkflowSpaces";
	public static final String CONFIG_SPACE_WORKFLOW_CHECK = "spaceWorkflowCheck";
	public static final String CONFIG_PAGE_WORKFLOW_SPACES = "pageWorkflowSpaces";
	public static final String CONFIG_PAGE_WORKFLOW_CHECK = "pageWorkflowCheck";
	public static final String CONFIG_WORKFLOW_IMPORT_GROUP = "workflowImportGroup";
	public static final String CONFIG_EMAIL_ANY = "emailAny";
	public static final String CONFIG_LOOP_MAXEVENTS = "loopMaxEvents";
	public static final String CONFIG_LOOP_MAXTIME = "loopMaxTime";
	public static final String CONFIG_MACRO_TRANSFORM = "includeMacroTransform";
	public static final String CONFIG_AUDIT_LOGGING = "auditLogging";
	public static final String CONFIG_ONBOARD_ENABLE = "onboardEnabled";
	public static final String CONFIG_ONBOARD_TOP_BAR_ENABLE = "onboardTopBarEnabled";
	public static final String CONFIG_WORKFLOW_TRANSLATOR_ENABLED = "workflowTranslatorEnabled";
	public static final String CONFIG_DOCUMENT_ACTIONS_DASHBOARD_ENABLED = "documentActionsDashboardEnabled";
	public static final String CONFIG_ADMIN_IMPERSONATORS_GROUP = "adminImpersonatorsGroup";

	protected final Map<String, String> oldConfig;
	protected final Map<String, String> config;

	/**
	 * Use this when no earlier settings are at hand; getOldConfig then returns null.
	 */
	public WorkflowConfigurationUpdatedEventImpl(Map<String, String> config) {
		this.config = config;
		this.oldConfig = null;
	}

	public WorkflowConfigurationUpdatedEventImpl(Map<String, String> oldConfig, Map<String, String> config) {
		this.oldConfig = oldConfig;
		this.config = config;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public Map<String, String> getOldConfig() {
		return oldConfig;
	}
}
