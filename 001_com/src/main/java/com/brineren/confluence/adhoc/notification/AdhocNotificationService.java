/*
 * Declares the notification operations used by the ad hoc workflow code. It covers sending emails
 * to a set of users, with or without a permission filter and optionally naming the sender, and
 * sending a simpler page-free email. It also declares helpers to gather a page's watchers, fetch
 * the SMTP server, build the sender's display name and read a user's own-actions preference.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.mail.server.SMTPMailServer;
import com.brineren.confluence.adhoc.notification.model.Notification;

import java.util.Collection;
import java.util.Set;

public interface AdhocNotificationService {

    void sendEmail(Notification emailParams, Set<ConfluenceUser> users);

    void sendSimpleEmail(Notification emailParams, Set<ConfluenceUser> users, ConfluenceUser sender);

    void sendEmail(Notification emailParams, Set<ConfluenceUser> users, Permission permission);

    void sendEmail(Notification emailParams, Set<ConfluenceUser> users, Permission permission, ConfluenceUser sender);

    Set<ConfluenceUser> getContentWatchers(AbstractPage page, ConfluenceUser user, boolean includeSpaceWatchers, Collection<ConfluenceUser> usersToExclude, Collection<ConfluenceUser> extraUsersToInclude);

    SMTPMailServer getMailServer();

    String getServerFromName(ConfluenceUser sendingUser);

    boolean getUserNotifyOwnActions(ConfluenceUser user);
}
