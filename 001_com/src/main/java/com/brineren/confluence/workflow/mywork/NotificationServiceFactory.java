package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.NotificationService;

/**
 * Loaded only once the mywork NotificationService class is found, because it refers to that type
 * directly; created by constructor autowiring, which hands it the host's notification service.
 */
public class NotificationServiceFactory {

    private final NotificationService notificationService;

    public NotificationServiceFactory(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * A null service makes the holder constructor throw, which the accessor catches.
     */
    public NotificationServiceHolder get() {
        return new NotificationServiceHolder(notificationService);
    }
}
