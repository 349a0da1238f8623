// Stand-in for the host type com.atlassian.confluence.event.events.content.ContentEvent: an event about content.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class ContentEvent extends ConfluenceEvent implements Contented {
    private final boolean suppressNotifications;

    protected ContentEvent(Object source, boolean suppressNotifications) {
        super(source);
        this.suppressNotifications = suppressNotifications;
    }

    protected ContentEvent(Object source) { this(source, false); }

    public boolean isSuppressNotifications() { return suppressNotifications; }
}
