// Stand-in for the host type com.atlassian.confluence.event.events.space.SpaceRemoveEvent: a space was removed.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent extends SpaceEvent {
    public SpaceRemoveEvent(Object source, Space space) { super(source, space); }
}
