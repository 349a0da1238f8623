// Stand-in for the host type com.atlassian.confluence.core.DefaultDeleteContext: the usual DeleteContext.
package com.atlassian.confluence.core;

public class DefaultDeleteContext implements DeleteContext {
    public static final DefaultDeleteContext DEFAULT = new DefaultDeleteContext(false);
    public static final DefaultDeleteContext SUPPRESS_NOTIFICATIONS = new DefaultDeleteContext(true);

    private final boolean suppressNotifications;

    public DefaultDeleteContext(boolean suppressNotifications) { this.suppressNotifications = suppressNotifications; }

    @Override
    public boolean isSuppressNotifications() { return suppressNotifications; }
}
