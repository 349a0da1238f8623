/*
 * Reads and writes the on/off state of notification types, both globally and per space, and
 * reports which state applies. A space whose mode is ENABLED or DISABLED overrides the global
 * switch, while DEFAULT defers to it; an absent or blank space entry also reads as DEFAULT. With
 * no global entry, every type counts as enabled except SLACK_NOTIFICATION. Both setters compare
 * with the current effective value first and, only on a real change, store the new value and
 * publish a configuration-updated event.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.events.SpaceWorkflowNotificationConfigurationUpdatedEventImpl;
import com.brineren.confluence.adhoc.notification.events.WorkflowNotificationConfigurationUpdatedEventImpl;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Notification switches are stored in Bandana under "com.brineren.notification.config." plus the
 * type name. The global context holds a Boolean per type. Each space context holds a Mode name as
 * a String.
 */
@Component
public class DefaultWorkflowNotificationConfigManager implements WorkflowNotificationConfigManager {

    protected static final String BANDANA_KEY_PREFIX = "com.brineren.notification.config.";

    protected final BandanaManager bandanaManager;
    protected final EventPublisher eventPublisher;
    protected final SpaceManager spaceManager;

    public DefaultWorkflowNotificationConfigManager(
        final @ComponentImport BandanaManager bandanaManager,
        final @ComponentImport EventPublisher eventPublisher,
        final @ComponentImport SpaceManager spaceManager
    ) {
        this.bandanaManager = bandanaManager;
        this.eventPublisher = eventPublisher;
        this.spaceManager = spaceManager;
    }

    @Override
    public void setNotificationConfig(final NotificationType notificationType, final boolean enabled) {
        // Compared with the effective value, default included: with nothing stored, disabling
        // Slack writes and publishes nothing, while enabling it stores true and fires one event.
        boolean existingValue = isNotificationEnabled(notificationType);

        if (existingValue != enabled) {
            bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, bandanaKey(notificationType), enabled);

            WorkflowNotificationConfigurationUpdatedEventImpl event
                = new WorkflowNotificationConfigurationUpdatedEventImpl(notificationType.getName(), Boolean.toString(enabled));
            eventPublisher.publish(event);
        }
    }

    @Override
    public boolean isNotificationEnabled(final NotificationType notificationType) {
        // Any stored value that is not a Boolean, null included, falls through to the default
        // below.
        Object bandanaObject = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, bandanaKey(notificationType));
        if (bandanaObject instanceof Boolean) {
            return (Boolean) bandanaObject;
        }

        // by default all notifications except for Slack notifications are enabled
        return !notificationType.equals(NotificationType.SLACK_NOTIFICATION);
    }

    @Override
    public boolean isNotificationEnabled(final NotificationType notificationType, @Nullable final String spaceKey) {
        if (StringUtils.isBlank(spaceKey)) {
            // no space specified, fall back to global notification config
            return isNotificationEnabled(notificationType);
        }

        // Example: a space mode of DEFAULT for Slack with no global entry yields false; the same
        // space set to ENABLED yields true regardless of the global switch.
        switch (getSpaceNotificationsMode(spaceKey, notificationType)) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            case DEFAULT:
            default:
                return isNotificationEnabled(notificationType);
        }
    }

    @Override
    public SpaceNotifications.Mode getSpaceNotificationsMode(final String spaceKey, final NotificationType type) {
        // The false argument keeps the lookup to this space's context, so the global Boolean under
        // the same key is never read here. A stored string that is not a Mode name makes valueOf
        // throw IllegalArgumentException.
        final String mode = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), bandanaKey(type), false);
        return StringUtils.isNotBlank(mode) ? SpaceNotifications.Mode.valueOf(mode) : SpaceNotifications.Mode.DEFAULT;
    }

    @Override
    public void setSpaceNotificationsMode(final SpaceNotifications spaceNotifications, final String spaceKey) {
        // A null key does nothing at all; the space is fetched only so it can go into the event.
        if (spaceKey != null) {
            final Space space = spaceManager.getSpace(spaceKey);
            final SpaceNotifications.Mode currentValue = getSpaceNotificationsMode(spaceKey, spaceNotifications.getNotificationType());

            if (currentValue != spaceNotifications.getMode()) {
                // DEFAULT removes the entry rather than storing it, since an absent entry already
                // reads as DEFAULT.
                if (spaceNotifications.getMode() == SpaceNotifications.Mode.DEFAULT) {
                    bandanaManager.removeValue(new ConfluenceBandanaContext(spaceKey), bandanaKey(spaceNotifications.getNotificationType()));

                } else {
                    bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), bandanaKey(spaceNotifications.getNotificationType()),
                        spaceNotifications.getMode().name());
                }

                SpaceWorkflowNotificationConfigurationUpdatedEventImpl event
                    = new SpaceWorkflowNotificationConfigurationUpdatedEventImpl(space, spaceNotifications.getNotificationType().getName(),
                        spaceNotifications.getMode().name());
                eventPublisher.publish(event);
            }
        }
    }

    /**
     * Global and space entries share this key; for example, type name x gives
     * com.brineren.notification.config.x in either context.
     */
    protected String bandanaKey(final NotificationType notificationType) {
        return BANDANA_KEY_PREFIX + notificationType.getName();
    }
}
