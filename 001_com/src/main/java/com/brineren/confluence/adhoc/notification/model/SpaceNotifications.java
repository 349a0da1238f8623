/*
 * Immutable, serializable pairing of a notification type with the mode a space uses for it. Each
 * Mode constant carries the i18n key of its display label, read through getKey.
 */
package com.brineren.confluence.adhoc.notification.model;

import java.io.Serializable;

public class SpaceNotifications implements Serializable {

    public enum Mode {
        ENABLED("com.brineren.notification.config.enabled"),
        DISABLED("com.brineren.notification.config.disabled"),
        /**
         * The i18n key prefix differs from the other two constants, so its label comes from a
         * different message bundle section.
         */
        DEFAULT("brineren.awp.space.workflows.notification.mode.default");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final NotificationType notificationType;
    private final SpaceNotifications.Mode mode;

    /**
     * Neither argument is checked for null. Both fields are final, so a new instance is needed to
     * change either value.
     */
    public SpaceNotifications(NotificationType notificationType, SpaceNotifications.Mode mode) {
        this.notificationType = notificationType;
        this.mode = mode;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public SpaceNotifications.Mode getMode() {
        return mode;
    }
}
