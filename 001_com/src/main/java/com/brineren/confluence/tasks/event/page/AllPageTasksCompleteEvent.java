package com.brineren.confluence.tasks.event.page;

import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;

/**
 * All tasks have been completed, for the current page state
 */
public class AllPageTasksCompleteEvent extends PageEvent implements AllTasksCompleteEvent {

	/**
	 * The state whose tasks are all complete, as passed by the sender. It may be null.
	 */
	private PageState state;
	
	public AllPageTasksCompleteEvent(Object src, Page page, PageState state) {
		super(src, page);
		this.state = state;
	}


	/**
	 * @return the state
	 */
	@Override
	public PageState getState() {
		return state;
	}
	
	
}
