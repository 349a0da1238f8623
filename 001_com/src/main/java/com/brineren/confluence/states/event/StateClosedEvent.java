package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.PageState;

/**
 * Despite its name, getPreviousEvent returns the PageState held before closing.
 */
public interface StateClosedEvent extends StateEvent {
	/**
	 * @return previous PageState before it closed!
	 */
	public PageState getPreviousEvent();
}
