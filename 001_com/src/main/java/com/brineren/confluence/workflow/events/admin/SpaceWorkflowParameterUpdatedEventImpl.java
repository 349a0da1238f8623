/*
 * Announces an updated space workflow parameter. It keeps the parameter from before the change
 * next to the new one, so listeners can compare the two maps.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowParameterUpdatedEvent;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.HashMap;
import java.util.Map;

public class SpaceWorkflowParameterUpdatedEventImpl extends SpaceWorkflowParameterEventImpl
        implements SpaceWorkflowParameterUpdatedEvent {

	protected final WorkflowParameter oldWorkflowParameter;
	
	/**
	 * The old parameter comes before the new one in the arguments. Only the new parameter goes to
	 * the base.
	 */
	public SpaceWorkflowParameterUpdatedEventImpl(Space space, WorkflowParameter oldWorkflowParameter, WorkflowParameter workflowParameter) {
		super(space, workflowParameter);
		this.oldWorkflowParameter=oldWorkflowParameter;
	}

	public WorkflowParameter getOldWorkflowParameter() {
		return oldWorkflowParameter;
	}
	
	/**
	 * Uses the same keys as getParameterConfig. When there is no old parameter, it returns an
	 * empty map rather than failing.
	 */
	public Map<String, String> getOldParameterConfig() {
		Map<String, String> map = new HashMap<String, String>();
		if (oldWorkflowParameter!=null) {
			map.put(PARAM_NAME, oldWorkflowParameter.getName());
			map.put(PARAM_VALUE, oldWorkflowParameter.getValue());
			map.put(PARAM_TYPE, oldWorkflowParameter.getType().toString());
		}
		return map;
	}
}
