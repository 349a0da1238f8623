/*
 * Carries a NotificationService, which must be non-null as checked at construction. Returns it
 * typed as Object, so callers such as AdhocInAppNotificationServiceImpl cast it back.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.NotificationService;
import com.google.common.base.Preconditions;

public class NotificationServiceHolder
{
    private final NotificationService notificationService;

    public NotificationServiceHolder(NotificationService notificationService)
    {
        this.notificationService = Preconditions.checkNotNull(notificationService, "notificationService");
    }

    public Object getNotificationService() {
        return notificationService;
    }
}
