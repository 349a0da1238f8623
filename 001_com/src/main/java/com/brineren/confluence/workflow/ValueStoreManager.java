/*
 * Factories for ValueStore, overloaded by which inputs the caller has: the page alone, the page
 * with attributes (optionally refreshed), the page with its event, or the page, event and a
 * properties map.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;

/**
 * Creates the ValueStore of a page.
 */
public interface ValueStoreManager {

    ValueStore createValueStore(AbstractPage page);

    ValueStore createValueStore(AbstractPage page, Map attributes);

    ValueStore createValueStore(AbstractPage page, Map attributes, boolean refresh);

    ValueStore createValueStore(ConfluenceEvent event, AbstractPage page);

    ValueStore createValueStore(AbstractPage page, ConfluenceEvent event, Map propertiesMap);
}
