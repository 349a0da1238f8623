/*
 * Reads and writes named text and string properties on the property set that Confluence keeps for
 * a content entity. Every method first asks the injected ConfluencePropertySetManager for that
 * entity's set, and then treats a null set as "nothing stored". Writes are silently skipped when
 * there is no set. Reads return null when there is no set or the key is absent.
 */
package com.brineren.confluence.checklists.content;

import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.opensymphony.module.propertyset.PropertySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Component implementing content property operations on the property set of a content entity
* */

@SuppressWarnings("unused")
public class DefaultComalaPropertiesSetManager implements ComalaPropertiesSetManager
{

    /**
     * The debug output below is only built when debug logging is on, so the string concatenation
     * is skipped otherwise.
     */
    private final static Logger log = LoggerFactory.getLogger(DefaultComalaPropertiesSetManager.class);
    /**
     * This is the only source of property sets; no set is cached between calls, so each call
     * fetches the set again.
     */
    private final ConfluencePropertySetManager confluencePropertySetManager;

    public DefaultComalaPropertiesSetManager(final ConfluencePropertySetManager confluencePropertySetManager) {
        this.confluencePropertySetManager = confluencePropertySetManager;
    }

    @Override
    public void setTextProperty(final ContentEntityObject content, final String key, final String data) {
        // A null set means the value is not stored at all and no error is raised, so callers
        // cannot tell that the write failed.
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if(propertySet != null) {
            propertySet.setText(key, data);
            if(log.isDebugEnabled())
                log.debug(key + " content property set with " + data + " value for content " + content.getIdAsString());
        }
    }

    @Override
    public String getTextProperty(final ContentEntityObject content, final String key) {
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        // Checking exists first makes an absent key return null rather than whatever default the
        // property set would give.
        if(propertySet != null && propertySet.exists(key))
            return propertySet.getText(key);
        else
            return null;
    }

    @Override
    public void setStringProperty(final ContentEntityObject content, final String key, final String data) {
        // Same as setTextProperty, but stored with the set's string type instead of its text type.
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if(propertySet != null) {
            propertySet.setString(key, data);
            if(log.isDebugEnabled())
                log.debug(key + " content property set with " + data + " value for content " + content.getIdAsString());
        }
    }

    @Override
    public String getStringProperty(final ContentEntityObject content, final String key) {
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        // The same exists guard as getTextProperty, so an absent key or a missing set both give
        // null.
        if(propertySet != null && propertySet.exists(key))
            return propertySet.getString(key);
        else
            return null;
    }

    @Override
    public void removeProperty(final ContentEntityObject content, final String key) {
        // Removing from a missing set is a no-op.
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if(propertySet != null)
            propertySet.remove(key);
    }

    @Override
    public Integer getTypeProperty(final ContentEntityObject content, final String key) {
        final PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        // Returns the stored type code of the key, or null when the set or the key is absent, so
        // callers can tell which getter matches the stored value.
        if(propertySet != null && propertySet.exists(key))
            return propertySet.getType(key);
        else
            return null;
    }
}
