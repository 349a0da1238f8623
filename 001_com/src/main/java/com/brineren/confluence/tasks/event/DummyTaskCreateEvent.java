/*
 * Task create event that adds nothing to the name-and-state base event.
 */
package com.brineren.confluence.tasks.event;

public class DummyTaskCreateEvent extends DummyTaskEvent implements TaskCreateEvent {
	public DummyTaskCreateEvent(String taskName){
		super(taskName);
	}
	
	public DummyTaskCreateEvent(String taskName, String state) {
		super(taskName, state);
	}
}
