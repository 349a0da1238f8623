package com.brineren.confluence.adhoc.notification;

import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;

/**
 * Which workflow notifications are sent: a global switch per type and a per-space mode that can
 * override it.
 */
public interface WorkflowNotificationConfigManager
{
    void setNotificationConfig(NotificationType notificationType, boolean enabled);

    boolean isNotificationEnabled(NotificationType notificationType);

    boolean isNotificationEnabled(NotificationType notificationType, String spaceKey);

    SpaceNotifications.Mode getSpaceNotificationsMode(String spaceKey, NotificationType type);

    void setSpaceNotificationsMode(SpaceNotifications spaceNotifications, String spaceKey);
}
