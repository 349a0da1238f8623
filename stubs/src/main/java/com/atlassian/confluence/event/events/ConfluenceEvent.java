// Stand-in for the host type com.atlassian.confluence.event.events.ConfluenceEvent: base of Confluence's events.
package com.atlassian.confluence.event.events;

import com.atlassian.event.Event;

public abstract class ConfluenceEvent extends Event {
    protected ConfluenceEvent(Object source) { super(source); }
}
