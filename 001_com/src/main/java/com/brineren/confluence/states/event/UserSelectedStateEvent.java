package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.StateChangeReason;

/**
 * Event that carries the reason of a user selected state.
 */
public interface UserSelectedStateEvent {
	/**
	 * Why the user moved the page to the selected state.
	 */
	public StateChangeReason getReason();
}
