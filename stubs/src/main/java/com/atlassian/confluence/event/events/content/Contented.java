// Stand-in for the host type com.atlassian.confluence.event.events.content.Contented: an event about a piece of content.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Contented {
    ContentEntityObject getContent();
}
