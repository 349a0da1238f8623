/*
 * Shared base for the space parameter events. It holds the space and the affected parameter, and
 * it can flatten that parameter into a small map of strings for listeners.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowParameterEvent;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.HashMap;
import java.util.Map;

public class SpaceWorkflowParameterEventImpl implements SpaceWorkflowParameterEvent {
	/**
	 * Keys of the map built by getParameterConfig. The updated-event subclass uses them for the
	 * old parameter too.
	 */
	final public static String PARAM_NAME="name";
	final public static String PARAM_VALUE="value";
	final public static String PARAM_TYPE="type";
	
	protected final Space space;
	protected final WorkflowParameter workflowParameter;
	
	public SpaceWorkflowParameterEventImpl(Space space, WorkflowParameter workflowParameter) {
		this.space=space;
		this.workflowParameter=workflowParameter;
	}

	@Override
	public Space getSpace() {
		return space;
	}

	@Override
	public WorkflowParameter getWorkflowParameter() {
		return workflowParameter;
	}

	/**
	 * Builds a new map on each call. For example, a parameter named "limit" with value "5" gives
	 * name=limit, value=5 and type set to the toString of its type.
	 */
	public Map<String, String> getParameterConfig() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAM_NAME, workflowParameter.getName());
		map.put(PARAM_VALUE, workflowParameter.getValue());
		map.put(PARAM_TYPE, workflowParameter.getType().toString());
		return map;
	}
}
