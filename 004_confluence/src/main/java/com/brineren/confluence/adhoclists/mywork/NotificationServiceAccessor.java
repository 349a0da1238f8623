/*
 * Contract for obtaining the notification service, failing with checked exceptions when its
 * classes are unavailable.
 */
package com.brineren.confluence.adhoclists.mywork;

import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.adhoclists.AdhocListsException;

public interface NotificationServiceAccessor {
    public NotificationService getNotificationService() throws ClassNotFoundException, AdhocListsException;
}
