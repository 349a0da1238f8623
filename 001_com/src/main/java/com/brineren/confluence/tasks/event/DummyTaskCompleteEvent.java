/*
 * Task complete event built from a task name and an optional state; its completion is always null,
 * so listeners that read getCompletion must handle a missing value.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.model.TaskCompletion;

/**
 * @see DummyTaskCreateEvent
 */
public class DummyTaskCompleteEvent extends DummyTaskEvent implements TaskCompleteEvent {

	/**
	 * @param taskName the task name
	 */
	public DummyTaskCompleteEvent(String taskName){
		super(taskName);
	}
	
	/**
	 * Include state
	 */
	public DummyTaskCompleteEvent(String taskName, String state) {
		super(taskName, state);
	}

	@Override
	public TaskCompletion getCompletion() {
		return null;
	}

}
