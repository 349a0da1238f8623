/*
 * Carries a space-level change to a notification type as an event: the type and mode go to the
 * site-level parent class, and the space is kept beside them so listeners can tell which space
 * changed.
 */
package com.brineren.confluence.adhoc.notification.events;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowNotificationConfigurationUpdatedEvent;

/**
 * Published when a space changes the mode (default, enabled, disabled) of a notification type.
 */
public class SpaceWorkflowNotificationConfigurationUpdatedEventImpl extends WorkflowNotificationConfigurationUpdatedEventImpl
        implements SpaceWorkflowNotificationConfigurationUpdatedEvent
{
    protected final Space space;

    /**
     * The mode is stored as the parent's config value, so getConfig reports it as the notification
     * type mapped to that mode.
     */
    public SpaceWorkflowNotificationConfigurationUpdatedEventImpl(Space space, String notificationType, String mode)
    {
        super(notificationType, mode);
        this.space = space;
    }

    @Override
    public Space getSpace()
    {
        return space;
    }
}
