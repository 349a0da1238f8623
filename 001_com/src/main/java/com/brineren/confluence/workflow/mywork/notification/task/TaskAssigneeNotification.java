/*
 * Notification sent when someone is assigned a task. It extends the task metadata with a localized
 * due-date line.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.workflow.event.TaskAssignEvent;

public class TaskAssigneeNotification extends AbstractTaskNotification {

	TaskAssignEvent event;

	public TaskAssigneeNotification(TaskAssignEvent event) {
		super(event);
		this.event = event;
	}

	@Override
	public String getItemTitle() {
		// The title is the bare task name, with no localized template.
		return event.getTask().getName();
	}

	@Override
	public String getDescription() {
		return event.getAssignment().getComment();
	}

	@Override
	public String getAction() {
		return "assigned";
	}

	@Override
	public MyworkWorkflowMetadata getMetadata(String user) {
		MyworkWorkflowMetadata metadata = super.getMetadata(user);

		// Without a due date the field is set to "" rather than left unset.
		if (event.getTask().getDueDate()!=null) {
            // Formats the due date with decorateDateTimePretty, passing false as its flag.
            String dueDate = FancyDateFormatter.decorateDateTimePretty(event.getTask().getDueDate(), false);
            // Joins the localized label, one space and the formatted date.
            metadata.setDuedate(ComalaI18nBean.getComalaI18nBean().getText("brineren.awp.tasks.dueDate") + " " + dueDate);
        } else {
            metadata.setDuedate("");
        }

		return metadata;
	}

}
