// Stand-in for the host type com.atlassian.confluence.core.DefaultSaveContext: a SaveContext with its builder.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.PageUpdateTrigger;

public class DefaultSaveContext implements SaveContext {
    public static final DefaultSaveContext DEFAULT = new DefaultSaveContext(false, true, false);
    public static final DefaultSaveContext MINOR_EDIT = new DefaultSaveContext(true, true, false);
    public static final DefaultSaveContext SUPPRESS_NOTIFICATIONS = MINOR_EDIT;

    private final boolean suppressNotifications;
    private final boolean updateLastModifier;
    private final boolean suppressEvents;
    private PageUpdateTrigger updateTrigger = PageUpdateTrigger.UNKNOWN;

    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
        this.suppressNotifications = suppressNotifications;
        this.updateLastModifier = updateLastModifier;
        this.suppressEvents = suppressEvents;
    }

    public static Builder builder() { return new Builder(); }

    @Override public boolean isSuppressNotifications() { return suppressNotifications; }
    @Override public boolean isUpdateLastModifier() { return updateLastModifier; }
    @Override public boolean isSuppressEvents() { return suppressEvents; }
    @Override public PageUpdateTrigger getUpdateTrigger() { return updateTrigger; }

    public static class Builder {
        private boolean suppressNotifications;
        private boolean updateLastModifier = true;
        private boolean suppressEvents;
        private PageUpdateTrigger updateTrigger = PageUpdateTrigger.UNKNOWN;

        public Builder suppressNotifications(boolean value) { suppressNotifications = value; return this; }
        public Builder updateLastModifier(boolean value) { updateLastModifier = value; return this; }
        public Builder suppressEvents(boolean value) { suppressEvents = value; return this; }

        public DefaultSaveContext build() {
            DefaultSaveContext context = new DefaultSaveContext(suppressNotifications, updateLastModifier, suppressEvents);
            context.updateTrigger = updateTrigger;
            return context;
        }
    }
}
