/*
 * Notification sent when a task is completed. It links to the page itself instead of the task
 * anchor.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskCompleteEvent;

public class TaskCompletedNotification extends AbstractTaskNotification {

	TaskCompleteEvent event;

	public TaskCompletedNotification(TaskCompleteEvent event) {
		super(event);
		this.event = event;
	}

	@Override
	public String getItemTitle() {
		return event.getTask().getName();
	}

	@Override
	public String getDescription() {
		// Reads the task's own comment, not an assignment comment.
		return event.getTask().getComment();
	}

	@Override
	public String getAction() {
		return "completed";
	}

	@Override
	public String getItemUrlPath(String user) {
		// Replaces the task link with the page URL path.
		return page.getUrlPath();
	}

}
