/*
 * Reports that a space's workflow settings changed. It holds the space together with the settings
 * maps from before and after the change, so listeners can compare entries.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowConfigurationUpdatedEvent;

import java.util.Map;

public class SpaceWorkflowConfigurationUpdatedEventImpl implements
		SpaceWorkflowConfigurationUpdatedEvent {
	
	/**
	 * Keys that listeners can look up in either map. This class itself never reads them.
	 */
	public static final String CONFIG_DRAFT_VIEW = "draftView"; 
	public static final String CONFIG_TASK_MODE = "taskMode"; 
	public static final String CONFIG_WORKFLOW_VISIBILITY = "workflowVisibility"; 
	public static final String CONFIG_MACRO_TRANSFORM = "includeMacroTransform"; 
	public static final String CONFIG_APPROVAL_RESET = "approvalReset"; 
	
	final protected Space space;
	final protected Map<String, String> config;
	final protected Map<String, String> oldConfig;
	
	/**
	 * The old config comes before the new one in the arguments. Both maps are kept as given and
	 * are returned by the getters without being copied here.
	 */
	public SpaceWorkflowConfigurationUpdatedEventImpl(Space space, Map<String, String> oldConfig, Map<String, String> config) {
		this.space=space;
		this.oldConfig=oldConfig;
		this.config=config;
	}

	@Override
	public Space getSpace() {
		return space;
	}

	@Override
	public Map<String, String> getSpaceConfig() {
		return config;
	}

	@Override
	public Map<String, String> getOldSpaceConfig() {
		return oldConfig;
	}

}
