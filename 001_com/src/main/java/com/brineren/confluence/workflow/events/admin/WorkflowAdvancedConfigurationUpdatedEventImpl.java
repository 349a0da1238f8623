/*
 * Reports that the advanced workflow settings changed. It holds the settings maps from before and
 * after the change, and names keys that listeners can look up in them, such as cache, batch and
 * limit settings.
 */
package com.brineren.confluence.workflow.events.admin;

import com.brineren.workflow.event.admin.WorkflowAdvancedConfigurationUpdatedEvent;

import java.util.Map;

public class WorkflowAdvancedConfigurationUpdatedEventImpl implements WorkflowAdvancedConfigurationUpdatedEvent {

			/**
			 * Key names for entries in either map. This class does not read them, and whether a
			 * given key is present depends on the maps passed in.
			 */
			public static final String CONFIG_CACHE_PRODUCTION_WORKFLOWS = "cacheProductionWorkflows";
			public static final String CONFIG_CACHE_GLOBAL_WORKFLOWS = "cacheGlobalWorkflows";
			public static final String CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES = "cacheWorkflowNames";
			public static final String CONFIG_USER_SEARCH_MIN_CHARACTERS = "userSearchMinCharacters";
			public static final String CONFIG_DATA_EXTRACTOR_BATCH = "dataExtractorBatch";
			public static final String CONFIG_EXPIRATION_JOB_BATCH = "expirationJobBatch";
			public static final String CONFIG_MAX_HANDLED_USERS = "maxHandledUsers";
			public static final String CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW = "maxAllowedApproversToShow";
			public static final String CONFIG_SEARCH_LIMIT_KEY = "searchLimit";

			final private Map<String, String> oldConfig;
			final private Map<String, String> config;
			
			/**
			 * The old config comes before the new one in the arguments. Both maps are kept as
			 * given, and the getters return these same maps.
			 */
			public WorkflowAdvancedConfigurationUpdatedEventImpl(Map<String, String> oldConfig, Map<String, String> newConfig) {
				this.oldConfig=oldConfig;
				this.config=newConfig;
			}

			@Override
			public Map<String, String> getOldConfig() {
				return oldConfig;
			}

			@Override
			public Map<String, String> getConfig() {
				return config;
			}
}
