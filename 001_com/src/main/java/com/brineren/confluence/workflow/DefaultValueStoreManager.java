/*
 * Creates a DefaultValueStore for a page from whichever inputs the caller has: an event, an
 * attribute map with an optional refresh flag, or an event with a property map. Each call goes
 * straight to the matching constructor, and no state is kept between calls.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DefaultValueStoreManager implements ValueStoreManager {

    @Override
    public ValueStore createValueStore(ConfluenceEvent event, AbstractPage page) {
        return new DefaultValueStore(event, page);
    }

    @Override
    public ValueStore createValueStore(AbstractPage page, Map attributes) {
        // Same as the three-argument overload with refresh set to false.
        return new DefaultValueStore(page, attributes, false);
    }

    @Override
    public ValueStore createValueStore(AbstractPage page, Map attributes, boolean refresh) {
        return new DefaultValueStore(page, attributes, refresh);
    }

    @Override
    public ValueStore createValueStore(AbstractPage page) {
        return new DefaultValueStore(page);
    }

    @Override
    public ValueStore createValueStore(AbstractPage page, ConfluenceEvent event, Map propertiesMap) {
        return new DefaultValueStore(page, event, propertiesMap);
    }
}
