// Stand-in for the host type com.atlassian.confluence.event.events.admin.ReindexStartedEvent: a reindex began, of the
// given spaces (none: the whole site).
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import java.util.List;

public class ReindexStartedEvent extends ConfluenceEvent {
    private final List<String> spaceKeys;

    public ReindexStartedEvent(Object source, List<String> spaceKeys) {
        super(source);
        this.spaceKeys = spaceKeys;
    }

    public List<String> getSpaceKeys() { return spaceKeys; }
}
