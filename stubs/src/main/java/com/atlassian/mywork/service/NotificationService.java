// Stand-in for the host type com.atlassian.mywork.service.NotificationService: posts to users' My Work inbox.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.List;

public interface NotificationService {

    Notification createOrUpdate(String username, Notification notification);

    /**
     * The notifications a user has received, oldest first.
     */
    List<Notification> findAll(String username);
}
