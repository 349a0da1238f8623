package com.brineren.confluence.publishing.api;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * The target space is given by key, and any checked Exception may escape.
 */
public interface PublishingManager {
    void publishPageWithoutCheckingPermissions(final AbstractPage page, final String toSpaceKey, final boolean overrideExisting) throws Exception;
}
