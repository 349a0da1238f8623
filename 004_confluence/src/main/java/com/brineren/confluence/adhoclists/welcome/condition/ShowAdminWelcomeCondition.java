/*
 * Web-interface condition that displays its item only to an authenticated user for whom the
 * welcome manager reports that the admin welcome is active.
 */
package com.brineren.confluence.adhoclists.welcome.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhoclists.welcome.WelcomeManager;

public class ShowAdminWelcomeCondition
        extends BaseConfluenceCondition {
    private WelcomeManager welcomeManager;

    public ShowAdminWelcomeCondition(WelcomeManager welcomeManager) {
        this.welcomeManager = welcomeManager;
    }

    protected boolean shouldDisplay(WebInterfaceContext context) {
        try {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // Anonymous requests have no user and return false without calling the manager.
            return (user != null) ? this.welcomeManager.isShowAdminWelcome(user) : false;
        } catch (Exception ex) {
            // Any failure during the check hides the item instead of letting the exception escape
            // the condition.
            return false;
        }
    }
}
