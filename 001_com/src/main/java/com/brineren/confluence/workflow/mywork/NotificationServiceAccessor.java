package com.brineren.confluence.workflow.mywork;

/**
 * Gives the My Work notification service, or null while it is not available.
 */
public interface NotificationServiceAccessor {

    NotificationServiceHolder getNotificationService();
}
