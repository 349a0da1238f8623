// Stand-in for the host type com.atlassian.confluence.event.events.types.ConfluenceEntityUpdated: an event carrying
// the entity before and after a change.
package com.atlassian.confluence.event.events.types;

import com.atlassian.confluence.core.ConfluenceEntityObject;

public interface ConfluenceEntityUpdated {
    ConfluenceEntityObject getOld();

    ConfluenceEntityObject getNew();
}
