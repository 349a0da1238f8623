// Stand-in for the My Work plug-in's inbox (behind com.atlassian.mywork.service.NotificationService): keeps each
// user's notifications in memory; a notification with the global id of an earlier one replaces it.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@standin.HostService({"notificationService", "myworkNotificationService"})
public class DefaultNotificationService implements NotificationService {

    private final Map<String, List<Notification>> inbox = new HashMap<>();

    @Override
    public synchronized Notification createOrUpdate(String username, Notification notification) {
        List<Notification> notifications = inbox.computeIfAbsent(username, u -> new ArrayList<>());
        notifications.removeIf(n -> n.getGlobalId() != null && Objects.equals(n.getGlobalId(), notification.getGlobalId())
                && Objects.equals(n.getApplication(), notification.getApplication()));
        notifications.add(notification);
        return notification;
    }

    @Override
    public synchronized List<Notification> findAll(String username) {
        return new ArrayList<>(inbox.getOrDefault(username, new ArrayList<>()));
    }
}
