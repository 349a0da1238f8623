/*
 * Gives access to the notification service through OptionalService, typed to NotificationService;
 * get returns whatever getService yields.
 */
package com.brineren.confluence.adhoclists.mywork;

import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.ipc.OptionalService;

public class NotificationServiceFactory extends OptionalService<NotificationService> {
    public NotificationServiceFactory() {
        super(NotificationService.class);
    }

    public NotificationService get() {
        return this.getService();
    }
}
