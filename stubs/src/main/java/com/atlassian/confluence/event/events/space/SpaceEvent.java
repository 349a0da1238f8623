// Stand-in for the host type com.atlassian.confluence.event.events.space.SpaceEvent: something happened to a space.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public abstract class SpaceEvent extends ConfluenceEvent {
    private final Space space;

    protected SpaceEvent(Object source, Space space) {
        super(source);
        this.space = space;
    }

    public Space getSpace() { return space; }
}
