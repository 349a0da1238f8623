package com.brineren.confluence.publishing.api;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * The target space is the public space configured for the page's space, and any checked
 * Exception may escape.
 */
public interface PublishingManager {
    void publishPageWithoutCheckingPermissions(final AbstractPage page, final String comment, final boolean suppressNotifications) throws Exception;
}
