/*
 * Declares the welcome operations: the welcome link, each user's show or hide choice, and whether
 * to show the admin welcome.
 */
package com.brineren.confluence.adhoclists.welcome;

import com.atlassian.confluence.user.ConfluenceUser;

public interface WelcomeManager {
    String getWelcomeUrl();

    boolean isShowWelcome(ConfluenceUser user);

    void setHideWelcome(ConfluenceUser user);

    void setShowWelcome(ConfluenceUser user);

    boolean isShowAdminWelcome(ConfluenceUser user);
}
