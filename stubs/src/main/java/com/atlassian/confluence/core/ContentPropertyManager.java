// Stand-in for the host type com.atlassian.confluence.core.ContentPropertyManager: string and text properties per
// content entity, in memory: the entity's property set (ConfluencePropertySetManager), one store as in Confluence.
package com.atlassian.confluence.core;

import com.opensymphony.module.propertyset.PropertySet;
import standin.HostService;

import java.util.HashMap;
import java.util.Map;

@HostService({"contentPropertyManager"})
public class ContentPropertyManager {
    private final ConfluencePropertySetManager propertySets;

    public ContentPropertyManager(ConfluencePropertySetManager propertySets) { this.propertySets = propertySets; }

    public String getStringProperty(ContentEntityObject content, String key) { return get(content, key); }

    public void setStringProperty(ContentEntityObject content, String key, String value) { set(content, key, value, PropertySet.STRING); }

    public String getTextProperty(ContentEntityObject content, String key) { return get(content, key); }

    public void setTextProperty(ContentEntityObject content, String key, String value) { set(content, key, value, PropertySet.TEXT); }

    public void removeProperty(ContentEntityObject content, String key) { set(content, key, null, PropertySet.TEXT); }

    /** Every property of a content entity by key (as the database's property table holds them). */
    public Map<String, String> getAllProperties(long contentId) {
        Map<String, String> all = new HashMap<>();
        PropertySet propertySet = propertySets.getPropertySet(contentId);
        if (propertySet != null) {
            synchronized (propertySet) {
                for (Object key : propertySet.getKeys()) {
                    String value = get(propertySet, (String) key);
                    if (value != null) all.put((String) key, value);
                }
            }
        }
        return all;
    }

    private String get(ContentEntityObject content, String key) {
        PropertySet propertySet = propertySets.getPropertySet(content);
        synchronized (propertySet) {
            return get(propertySet, key);
        }
    }

    private static String get(PropertySet propertySet, String key) {
        if (!propertySet.exists(key)) return null;
        int type = propertySet.getType(key);
        return type == PropertySet.TEXT ? propertySet.getText(key) : type == PropertySet.STRING ? propertySet.getString(key)
                : String.valueOf(propertySet.getAsActualType(key));
    }

    private void set(ContentEntityObject content, String key, String value, int type) {
        PropertySet propertySet = propertySets.getPropertySet(content);
        synchronized (propertySet) {
            if (propertySet.exists(key) && (value == null || propertySet.getType(key) != type)) propertySet.remove(key);
            if (value != null && type == PropertySet.TEXT) propertySet.setText(key, value);
            else if (value != null) propertySet.setString(key, value);
        }
    }
}
