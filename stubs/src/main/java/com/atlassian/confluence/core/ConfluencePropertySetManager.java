// Stand-in for the host type com.atlassian.confluence.core.ConfluencePropertySetManager: the OpenSymphony property
// set of a content entity, kept in memory per content id.
package com.atlassian.confluence.core;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import standin.HostService;

import java.util.HashMap;
import java.util.Map;

@HostService({"confluencePropertySetManager"})
public class ConfluencePropertySetManager {
    private final Map<Long, PropertySet> propertySets = new HashMap<>();

    public synchronized PropertySet getPropertySet(ContentEntityObject content) {
        return propertySets.computeIfAbsent(content.getId(), id -> {
            MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }

    /** The property set of the content with the id, or null when it has none yet. */
    public synchronized PropertySet getPropertySet(long contentId) {
        return propertySets.get(contentId);
    }
}
