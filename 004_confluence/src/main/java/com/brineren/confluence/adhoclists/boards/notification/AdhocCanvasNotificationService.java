/*
 * Contract for telling users about board activity. One route is email, filtered per recipient by a
 * permission. The other is mywork notifications, whose service availability callers can check
 * first.
 */
package com.brineren.confluence.adhoclists.boards.notification;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.mywork.model.Notification;
import com.brineren.confluence.adhoclists.boards.notification.model.AdhocEmail;

import java.util.Map;
import java.util.Set;

public interface AdhocCanvasNotificationService {

	void sendEmail(AdhocEmail emailParams, Set<ConfluenceUser> users);

    void sendEmail(AdhocEmail emailParams, Set<ConfluenceUser> users, Permission permission);

    boolean isNotificationServiceAvailable();

    void sendNotifications(Map<ConfluenceUser, Notification> users);
}
