// Stand-in for the host type com.atlassian.confluence.core.DeleteContext: how content is deleted (with or without
// notifications).
package com.atlassian.confluence.core;

public interface DeleteContext {
    boolean isSuppressNotifications();
}
