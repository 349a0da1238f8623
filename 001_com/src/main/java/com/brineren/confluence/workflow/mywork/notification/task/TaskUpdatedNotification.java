/*
 * Notification sent when a task is updated. The description is text supplied by the caller.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskUpdatedEvent;

public class TaskUpdatedNotification extends AbstractTaskNotification {

	TaskUpdatedEvent event;
	/**
	 * Set by the caller at construction and returned unchanged by getDescription.
	 */
	String updateDescription;

	public TaskUpdatedNotification(TaskUpdatedEvent event, String updateDescription) {
		super(event);
		this.event = event;
		this.updateDescription = updateDescription;
	}

	@Override
	public String getItemTitle() {
		return event.getTask().getName();
	}

	@Override
	public String getDescription() {
		return updateDescription;
	}

	@Override
	public String getAction() {
		// The action label here is "update", not a past-tense form.
		return "update";
	}

}
