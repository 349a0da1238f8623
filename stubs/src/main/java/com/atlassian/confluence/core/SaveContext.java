// Stand-in for the host type com.atlassian.confluence.core.SaveContext: how a save is done (events, notifications, modifier).
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.PageUpdateTrigger;

public interface SaveContext {
    boolean isSuppressNotifications();

    boolean isUpdateLastModifier();

    boolean isSuppressEvents();

    default PageUpdateTrigger getUpdateTrigger() { return PageUpdateTrigger.UNKNOWN; }
}
