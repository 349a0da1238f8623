/*
 * Notification sent when someone is unassigned from a task. It takes the same event type as the
 * assignment notification but adds no due date.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskAssignEvent;

public class TaskUnassignedNotification extends AbstractTaskNotification {

	TaskAssignEvent event;

	public TaskUnassignedNotification(TaskAssignEvent event) {
		super(event);
		this.event = event;
	}

	@Override
	public String getItemTitle() {
		return event.getTask().getName();
	}

	@Override
	public String getDescription() {
		// The assignment comment becomes the description.
		return event.getAssignment().getComment();
	}

	@Override
	public String getAction() {
		return "unassigned";
	}

}
