/*
 * Exposes a notification type and its configured value as plain strings; extends nothing.
 */
package com.brineren.workflow.event.admin;

public interface WorkflowNotificationConfigurationUpdatedEvent
{
    String getNotificationType();

    String getConfigValue();
}
