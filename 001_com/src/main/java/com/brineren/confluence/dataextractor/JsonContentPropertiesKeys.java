/*
 * Central list of the string keys under which JSON content properties are stored, grouped as
 * workflows, readack, tasks and workflow parameters, most groups pairing data keys with a
 * model-version key. getAllJsonCPs flattens the per-group private lists into one list, with the
 * global model-version key first. getGroupsOfJsonCPs returns four separate group names, which are
 * not content property keys and never appear in getAllJsonCPs.
 */
package com.brineren.confluence.dataextractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JsonContentPropertiesKeys {
	// Workflows
	public static final String WORKFLOWS_CONTENT_PROPERTY_KEY = "comalaworkflows";
	public static final String WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowsapprovals";
	public static final String WORKFLOWS_PENDINGAPPROVERS_CONTENT_PROPERTY_KEY = "comalaworkflowspendingapprovers";
	public static final String WORKFLOWS_FINISHEDAPPROVERS_CONTENT_PROPERTY_KEY = "comalaworkflowsfinishedapprovers";
	public static final String WORKFLOWS_LASTFINALVERSIONAPPROVERS_CONTENT_PROPERTY_KEY = "comalaworkflowslastfinalversionapprovers";
	public static final String WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowspendingapprovals";
	public static final String WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowsapprovedapprovals";
	public static final String WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowsrejectedapprovals";
	public static final String WORKFLOWS_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworflowscurrentmodelversion";
	
	/**
	 * Belongs to no per-group list; getAllJsonCPs adds it on its own, at index 0.
	 */
	public static final String GLOBAL_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworkflowsglobalmodelversion";
	
	// Readacks
	public static final String READACK_CONTENT_PROPERTY_KEY = "readack";
	
	// Tasks
	public static final String TASKS_CONTENT_PROPERTY_KEY = "comalaworkflowstasks";
	public static final String TASKS_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworkflowstaskscurrentmodelversion";
	
	// WorkflowParameters
	public static final String WORKFLOW_PARAMETER_CONTENT_PROPERTY_KEY = "comalaworkflowparameters";
	public static final String WORKFLOW_PARAMETER_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworkflowsworkflowparameterscurrentmodelversion";
	
	/**
	 * Returns a fixed-size list ordered workflows, readacks, tasks, parameters, so add or remove
	 * on it throws UnsupportedOperationException. The group constants are declared further down,
	 * but they are compile-time constants, so their position in the class does not matter.
	 */
	protected static List<String> getGroupsOfJsonCPs() {
		return Arrays.asList(WORKFLOWS_GROUP_PROPERTIES_KEY, READACK_GROUP_PROPERTIES_KEY, TASKS_GROUP_PROPERTIES_KEY,
				PARAMETERS_GROUP_PROPERTIES_KEY);
	}
	
	/**
	 * Builds a new mutable list on each call, so callers may change it freely. With the current
	 * constants it holds 15 keys in this order: 1 global + 9 workflows + 1 readack + 2 tasks + 2
	 * parameters. Keys are not deduplicated.
	 */
	public static List<String> getAllJsonCPs() {
		List<String> results = new ArrayList<>();
		results.add(JsonContentPropertiesKeys.GLOBAL_CURRENT_PROPERTY_MODEL_VERSION_KEY);
		results.addAll(getWorkflowsJsonCPs());
		results.addAll(getReadAckJsonCPs());
		results.addAll(getTaskJsonCPs());
		results.addAll(getWorkflowParametersCPs());
		return results;
	}
	
	private static List<String> getWorkflowsJsonCPs() {
		// A new workflow key must be added to this list as well as declared above, or
		// getAllJsonCPs will not return it.
		return Arrays.asList(WORKFLOWS_CONTENT_PROPERTY_KEY, WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY, WORKFLOWS_PENDINGAPPROVERS_CONTENT_PROPERTY_KEY,
				WORKFLOWS_FINISHEDAPPROVERS_CONTENT_PROPERTY_KEY, WORKFLOWS_LASTFINALVERSIONAPPROVERS_CONTENT_PROPERTY_KEY, WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY,
				WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY,WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY, WORKFLOWS_CURRENT_PROPERTY_MODEL_VERSION_KEY);
	}
	
	private static List<String> getReadAckJsonCPs() {
		// Immutable single-element list; addAll in getAllJsonCPs only reads it.
		return Collections.singletonList(READACK_CONTENT_PROPERTY_KEY);
	}
	
	private static List<String> getTaskJsonCPs() {
		return Arrays.asList(TASKS_CONTENT_PROPERTY_KEY, TASKS_CURRENT_PROPERTY_MODEL_VERSION_KEY);
	}
	
	private static List<String> getWorkflowParametersCPs() {
		return Arrays.asList(WORKFLOW_PARAMETER_CONTENT_PROPERTY_KEY, WORKFLOW_PARAMETER_CURRENT_PROPERTY_MODEL_VERSION_KEY);
	}
	
	// Groups
	public static final String WORKFLOWS_GROUP_PROPERTIES_KEY = "workflows";
	/**
	 * Group names returned by getGroupsOfJsonCPs; they are kept apart from the content property
	 * keys above.
	 */
	public static final String TASKS_GROUP_PROPERTIES_KEY = "tasks";
	public static final String READACK_GROUP_PROPERTIES_KEY = "readacks";
	public static final String PARAMETERS_GROUP_PROPERTIES_KEY = "parameters";
}
