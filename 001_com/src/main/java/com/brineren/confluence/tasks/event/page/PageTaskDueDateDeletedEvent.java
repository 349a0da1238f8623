/*
 * Page task event for a deleted due date, exposed as TaskUpdatedEvent so listeners can compare the
 * current task with the earlier one.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

public class PageTaskDueDateDeletedEvent extends PageTaskEvent implements TaskUpdatedEvent {

	private PageTask oldTask;
	
	/**
	 * oldTask is kept as given, with no null check.
	 */
	public PageTaskDueDateDeletedEvent(Object src, Page page, PageState state, PageTask task, PageTask oldTask) {
		super(src , page, state, task);
		this.oldTask = oldTask;
	}
	
	@Override
	public PageTask getOldTask() {
		return this.oldTask;
	}
}
