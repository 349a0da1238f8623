/*
 * Base class for task notifications. It keys identifiers by page, state and task name, adds the
 * task name to metadata, and links to the task on its page.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.confluence.workflow.mywork.notification.AbstractAdhocNotification;
import com.brineren.workflow.event.TaskEvent;

public abstract class AbstractTaskNotification extends AbstractAdhocNotification {

	/**
	 * Same object as the superclass event, typed so that getTask is reachable.
	 */
	TaskEvent event;

	protected AbstractTaskNotification(TaskEvent event) {
		super(event);
		this.event = event;
	}

	@Override
	public String getIconUrlPath() {
		return "/download/resources/com.brineren.workflow/images/awp-ico-task.png";
	}

	@Override
	public String getEntity() {
		return "task";
	}

	@Override
	public String globalId() {
		// For example, page 123, state "A" (65) and task "B" (66) give "123-65-66". The grouping
		// id is identical.
		return page.getIdAsString() + "-" + event.getState().getName().hashCode() + "-" + event.getTask().getName().hashCode();
	}

	@Override
	public String getGroupingId() {
		return page.getIdAsString() + "-" + event.getState().getName().hashCode() + "-" + event.getTask().getName().hashCode();
	}

	@Override
	public MyworkWorkflowMetadata getMetadata(String user) {
		MyworkWorkflowMetadata metadata = super.getMetadata(user);
		// Adds the task name on top of the base user, page and state values.
		metadata.setTask(event.getTask().getName());
		return metadata;
	}

	@Override
	public String getItemUrlPath(String user) {
		// Ignores the user, so every recipient gets the same link, keyed by the task's activity
		// id.
		return "/pages/viewpage.action?pageId=" + event.getContent().getId() + "&task=" + event.getTask().getActivityId();
	}

}
