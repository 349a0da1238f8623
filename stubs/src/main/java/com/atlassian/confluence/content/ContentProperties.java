// Stand-in for the host type com.atlassian.confluence.content.ContentProperties: simple named values stored with
// a content entity (strings and longs), in memory.
package com.atlassian.confluence.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {
    private final Map<String, String> strings = new ConcurrentHashMap<>();
    private final Map<String, Long> longs = new ConcurrentHashMap<>();

    public String getStringProperty(String key) { return strings.get(key); }
    public void setStringProperty(String key, String value) { if (value == null) strings.remove(key); else strings.put(key, value); }
    public long getLongProperty(String key, long defaultValue) { return longs.getOrDefault(key, defaultValue); }
    public void removeProperty(String key) { strings.remove(key); longs.remove(key); }
}
