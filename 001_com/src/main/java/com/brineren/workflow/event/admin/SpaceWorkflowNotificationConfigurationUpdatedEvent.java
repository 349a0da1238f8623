/*
 * Joins the notification type and value of WorkflowNotificationConfigurationUpdatedEvent with
 * WorkflowSpaceEvent, adding nothing else.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowNotificationConfigurationUpdatedEvent extends WorkflowNotificationConfigurationUpdatedEvent, WorkflowSpaceEvent
{
}
