// Stand-in for the host type com.atlassian.confluence.core.ContentPropertyManager: string and text properties per
// content entity, in memory.
package com.atlassian.confluence.core;

import standin.HostService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@HostService({"contentPropertyManager"})
public class ContentPropertyManager {
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public String getStringProperty(ContentEntityObject content, String key) { return get(content, key); }

    public void setStringProperty(ContentEntityObject content, String key, String value) { set(content, key, value); }

    public String getTextProperty(ContentEntityObject content, String key) { return get(content, key); }

    public void setTextProperty(ContentEntityObject content, String key, String value) { set(content, key, value); }

    public void removeProperty(ContentEntityObject content, String key) { set(content, key, null); }

    /** Every property of a content entity by key (as the database's property table holds them). */
    public Map<String, String> getAllProperties(long contentId) {
        Map<String, String> map = properties.get(contentId);
        return map == null ? java.util.Collections.emptyMap() : new java.util.HashMap<>(map);
    }

    private String get(ContentEntityObject content, String key) {
        Map<String, String> map = properties.get(content.getId());
        return map == null ? null : map.get(key);
    }

    private void set(ContentEntityObject content, String key, String value) {
        Map<String, String> map = properties.computeIfAbsent(content.getId(), id -> new ConcurrentHashMap<>());
        if (value == null) map.remove(key);
        else map.put(key, value);
    }
}
