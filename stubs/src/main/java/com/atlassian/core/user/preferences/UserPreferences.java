// Stand-in for the host type com.atlassian.core.user.preferences.UserPreferences: named preferences of a user
// (kept by the user accessor).
package com.atlassian.core.user.preferences;

import com.atlassian.core.AtlassianCoreException;

import java.util.Map;

public class UserPreferences {
    private final Map<String, Object> values;

    public UserPreferences(Map<String, Object> values) { this.values = values; }

    public boolean getBoolean(String key) { return Boolean.TRUE.equals(values.get(key)); }

    public void setBoolean(String key, boolean value) throws AtlassianCoreException { values.put(key, value); }

    public String getString(String key) { Object v = values.get(key); return v == null ? null : String.valueOf(v); }

    public void setString(String key, String value) throws AtlassianCoreException { values.put(key, value); }
}
