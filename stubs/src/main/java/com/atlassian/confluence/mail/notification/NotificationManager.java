// Stand-in for the host type com.atlassian.confluence.mail.notification.NotificationManager: who watches which
// content and space (kept in memory).
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import standin.HostService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@HostService({"notificationManager"})
public class NotificationManager {
    private final List<Notification> notifications = new ArrayList<>();

    public synchronized Notification addContentNotification(ConfluenceUser user, ContentEntityObject content) {
        Notification existing = getNotificationByUserAndContent(user, content);
        if (existing != null) {
            return existing;
        }
        Notification notification = new Notification(user, content, null);
        notifications.add(notification);
        return notification;
    }

    public synchronized Notification getNotificationByUserAndContent(ConfluenceUser user, ContentEntityObject content) {
        return notifications.stream().filter(n -> n.getContent() != null && n.getContent().getId() == content.getId() && n.getReceiver().equals(user))
                .findFirst().orElse(null);
    }

    public synchronized List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return notifications.stream().filter(n -> n.getContent() != null && n.getContent().getId() == content.getId()).collect(Collectors.toList());
    }

    public synchronized List<Notification> getNotificationsBySpace(Space space) {
        return notifications.stream().filter(n -> n.getSpace() != null && n.getSpace().getKey().equals(space.getKey())).collect(Collectors.toList());
    }

    /** Watchers of the space; the space watches kept here are of every content type (type null). */
    public synchronized List<Notification> getNotificationsBySpaceAndType(Space space, com.atlassian.confluence.search.service.ContentTypeEnum type) {
        return type == null ? getNotificationsBySpace(space) : new ArrayList<>();
    }

    /** Notifications of the users who follow the given user (following is not kept here, so none). */
    public synchronized List<Notification> findNotificationsByFollowing(ConfluenceUser user) {
        return new ArrayList<>();
    }
}
