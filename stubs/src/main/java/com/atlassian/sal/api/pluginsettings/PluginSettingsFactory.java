// Stand-in for the host type com.atlassian.sal.api.pluginsettings.PluginSettingsFactory: global settings and settings
// per key (a space key), in memory.
package com.atlassian.sal.api.pluginsettings;

import standin.HostService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@HostService({"pluginSettingsFactory"})
public class PluginSettingsFactory {
    private final Map<String, PluginSettings> scopes = new ConcurrentHashMap<>();

    public PluginSettings createGlobalSettings() { return createSettingsForKey(null); }

    public PluginSettings createSettingsForKey(String key) {
        return scopes.computeIfAbsent(key == null ? "" : "key:" + key, k -> new PluginSettings() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override public Object get(String name) { return values.get(name); }

            // Accepts a value of any type, unlike SAL, whose settings take only strings, string
            // lists, Properties and string maps; a null value removes the key.
            @Override public Object put(String name, Object value) { return value == null ? values.remove(name) : values.put(name, value); }

            @Override public Object remove(String name) { return values.remove(name); }
        });
    }
}
