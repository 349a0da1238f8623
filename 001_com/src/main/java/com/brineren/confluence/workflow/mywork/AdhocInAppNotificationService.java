package com.brineren.confluence.workflow.mywork;

import com.brineren.confluence.workflow.mywork.notification.AdhocNotification;

import java.util.List;

/**
 * Sends workflow notifications to the users' in-app (My Work) inbox.
 */
public interface AdhocInAppNotificationService {

    void sendNotification(AdhocNotification adhocNotification, List<String> usernames);
}
