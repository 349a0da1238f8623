/*
 * Reads and stores, per user, the flag for in-app notifications about watched pages.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Per-user workflow settings.
 */
public interface WorkflowUserSettingsManager {

    boolean isInAppNotifyWatchedPages(ConfluenceUser user);

    void setInAppNotifyWatchedPages(ConfluenceUser user, boolean notify);
}
