/*
 * Asks for the workflow states of a space to be initialized to a named state. A flag says whether
 * pages that already have a state are overridden. The values are set once, and they can also be
 * read as an ordered map of strings.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpaceWorkflowStatesInitializationEventImpl implements SpaceWorkflowStatesInitializationEvent {

			public static final String STATE_NAME = "stateName";
			public static final String OVERRIDE = "overrideCurrentState";

			private final Space space;
			private final String state;
			private final boolean overrideCurrentState;
			
			public SpaceWorkflowStatesInitializationEventImpl(Space space, String state, boolean isOverrideCurrentState) {
				this.space=space;
				this.state=state;
				this.overrideCurrentState=isOverrideCurrentState;
			}
			
			@Override
			public Space getSpace() {
				return space;
			}

			@Override
			public String getState() {
				return state;
			}
			
			@Override
			public boolean isOverrideCurrentState() {
				return overrideCurrentState;
			}
			
			/**
			 * Builds a new map on each call. The LinkedHashMap keeps stateName before
			 * overrideCurrentState, and the flag is stored as text. For example, state "Draft"
			 * with override set gives {stateName=Draft, overrideCurrentState=true}.
			 */
			public Map<String, String> getParamsMap() {
				Map<String, String> paramsMap = new LinkedHashMap<String,String>();
				paramsMap.put(STATE_NAME, this.state);
				paramsMap.put(OVERRIDE, new Boolean(this.overrideCurrentState).toString());
				return paramsMap;
			}
}
