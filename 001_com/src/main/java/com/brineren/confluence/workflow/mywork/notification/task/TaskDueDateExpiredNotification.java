/*
 * Notification sent when a task's due date has expired. It takes its title and description from
 * the task.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskDueDateExpiredEvent;

public class TaskDueDateExpiredNotification extends AbstractTaskNotification {

	TaskDueDateExpiredEvent event;

	public TaskDueDateExpiredNotification(TaskDueDateExpiredEvent event) {
		super(event);
		this.event = event;
	}

	@Override
	public String getItemTitle() {
		return event.getTask().getName();
	}

	@Override
	public String getDescription() {
		return event.getTask().getComment();
	}

	@Override
	public String getAction() {
		// This action label differs in form from the other labels.
		return "dueDateExpire";
	}

}
