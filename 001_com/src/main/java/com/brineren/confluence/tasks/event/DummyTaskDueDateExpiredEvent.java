/*
 * Task due date expired event built only from a task name and an optional state, with no page, no
 * content and no real source.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.workflow.event.TaskDueDateExpiredEvent;

public class DummyTaskDueDateExpiredEvent extends DummyTaskEvent implements TaskDueDateExpiredEvent {
	
	public DummyTaskDueDateExpiredEvent(String taskName){
		super(taskName);
	}
	
	public DummyTaskDueDateExpiredEvent(String taskName, String state) {
		super(taskName, state);
	}

}
