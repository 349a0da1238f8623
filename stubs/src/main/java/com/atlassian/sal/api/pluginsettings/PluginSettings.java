// Stand-in for the host type com.atlassian.sal.api.pluginsettings.PluginSettings: key-value settings of one scope.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
