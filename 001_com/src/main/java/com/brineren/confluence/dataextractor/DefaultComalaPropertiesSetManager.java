/*
 * Stores and reads named values in the Confluence property set attached to a content entity. Every
 * method asks ConfluencePropertySetManager for that entity's PropertySet on each call and keeps no
 * state of its own. When no property set comes back, the setters and remove do nothing and the
 * getters return null. Getters also return null for a key that does not exist, so callers cannot
 * tell a missing set from a missing key.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultComalaPropertiesSetManager implements ComalaPropertiesSetManager {

    /**
     * Used only for debug output of each value written.
     */
    private final static Logger log = LoggerFactory.getLogger(DefaultComalaPropertiesSetManager.class);
    private final ConfluencePropertySetManager confluencePropertySetManager;

    public final static Integer STRING_VAL_TYPE = Integer.valueOf(5);
    public final static Integer TEXT_VAL_TYPE = Integer.valueOf(6);

    public DefaultComalaPropertiesSetManager(@ComponentImport ConfluencePropertySetManager confluencePropertySetManager) {
        this.confluencePropertySetManager = confluencePropertySetManager;
    }

    @Override
    public void setTextProperty(ContentEntityObject content, String key, String data) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if (propertySet != null) {
            // Written with the text accessor, so the value is meant to be read back through
            // getTextProperty rather than getStringProperty.
            propertySet.setText(key, data);

            // The guard skips building the concatenated message, including the stored data and
            // content id, when debug logging is off.
            if (log.isDebugEnabled())
                log.debug(key + " content property set with " + data + " value for content " + content.getIdAsString());
        }
    }

    @Override
    public String getTextProperty(ContentEntityObject content, String key) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        // The exists check makes an absent key yield null here instead of whatever
        // PropertySet.getText would return for it.
        if (propertySet != null && propertySet.exists(key)) {
            return propertySet.getText(key);
        }

        return null;
    }

    @Override
    public void setStringProperty(ContentEntityObject content, String key, String data) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if (propertySet != null) {
            // String entries are written through the string accessor; read them with
            // getStringProperty.
            propertySet.setString(key, data);

            if (log.isDebugEnabled())
                log.debug(key + " content property set with " + data + " value for content " + content.getIdAsString());

        }
    }

    @Override
    public String getStringProperty(ContentEntityObject content, String key) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if (propertySet != null && propertySet.exists(key)) {
            return propertySet.getString(key);
        }

        return null;
    }

    @Override
    public void removeProperty(ContentEntityObject content, String key) {
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if (propertySet != null) {
            propertySet.remove(key);
        }
    }

    @Override
    public Integer getTypeProperty(ContentEntityObject content, String key) {
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if (propertySet != null && propertySet.exists(key)) {
            // PropertySet.getType returns an int that is boxed into the Integer result; null is
            // returned only for a missing set or key.
            return propertySet.getType(key);
        }

        return null;
    }
}
