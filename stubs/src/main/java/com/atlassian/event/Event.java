// Stand-in for the host type com.atlassian.event.Event: the old event base class (a source, which may be null).
package com.atlassian.event;

import java.io.Serializable;

public class Event implements Serializable {
    private final transient Object source;
    private final long timestamp = System.currentTimeMillis();

    public Event(Object source) { this.source = source; }

    public Object getSource() { return source; }

    public long getTimestamp() { return timestamp; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[source=" + source + "]"; }
}
