// Stand-in implementation of the host type com.atlassian.bandana.BandanaManager: values in memory per context;
// getValue looks up the parent contexts (a space falls back to the global context).
package com.atlassian.bandana;

import standin.HostService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@HostService({"bandanaManager"})
public class DefaultBandanaManager implements BandanaManager {
    // Values live only in this in-memory map and are lost when the application stops, whereas
    // Confluence's Bandana store keeps them in its database.
    private final Map<Object, Map<String, Object>> values = new ConcurrentHashMap<>();

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        Map<String, Object> map = values.computeIfAbsent(slot(context), c -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    @Override
    public Object getValue(BandanaContext context, String key) { return getValue(context, key, true); }

    @Override
    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        for (BandanaContext c = context; c != null; c = lookUp && c.hasParentContext() ? c.getParentContext() : null) {
            Map<String, Object> map = values.get(slot(c));
            if (map != null && map.containsKey(key)) return map.get(key);
        }
        return null;
    }

    @Override
    public Iterable<String> getKeys(BandanaContext context) {
        Map<String, Object> map = values.get(slot(context));
        if (map == null) return new ArrayList<>();
        synchronized (map) {
            return new ArrayList<>(map.keySet());
        }
    }

    /** Keyed contexts (com.atlassian.confluence.setup.bandana.KeyedBandanaContext) with the same key share their values. */
    private static Object slot(BandanaContext context) {
        return context instanceof com.atlassian.confluence.setup.bandana.KeyedBandanaContext
                && !(context instanceof com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext)
                ? "keyed:" + ((com.atlassian.confluence.setup.bandana.KeyedBandanaContext) context).getContextKey() : context;
    }

    @Override
    public void removeValue(BandanaContext context, String key) {
        Map<String, Object> map = values.get(slot(context));
        if (map != null) map.remove(key);
    }
}
