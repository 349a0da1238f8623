package com.brineren.confluence.adhoc.notification.events;

import com.brineren.workflow.event.admin.WorkflowNotificationConfigurationUpdatedEvent;

/**
 * Published when a notification type is switched on or off for the whole site.
 */
public class WorkflowNotificationConfigurationUpdatedEventImpl implements WorkflowNotificationConfigurationUpdatedEvent
{
    protected final String notificationType;
    protected final String configValue;

    public WorkflowNotificationConfigurationUpdatedEventImpl(String notificationType, String configValue)
    {
        this.notificationType = notificationType;
        this.configValue = configValue;
    }

    @Override
    public String getNotificationType()
    {
        return notificationType;
    }

    @Override
    public String getConfigValue()
    {
        return configValue;
    }

    /**
     * The changed setting as the audit log records it: the notification type with its new value.
     */
    public java.util.Map<String, String> getConfig()
    {
        return java.util.Collections.singletonMap(notificationType, configValue);
    }
}
