package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.StateChangeEvent;

/**
 * getPreviousEvent gives the PageState before the change; getState gives the new one.
 */
public interface StateTransitionEvent extends StateEvent, StateChangeEvent {
	/**
	 * @return previous PageState before its change!
	 */
	public PageState getPreviousEvent();
}
