package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

/**
 * Event carrying a state selected by the user.
 */
public interface StateSelectEvent {

	/**
	 * 
	 * @return Assignment made for the given assignable.
	 */
	public Assignment getAssignment();
	
	/**
	 * 
	 * @return user selected state of the page.
	 */
	public State getSelectedState();
	
	/**
	 * 
	 * @return Comment that was added to the state of the page.
	 */
	public String getComment();
}
