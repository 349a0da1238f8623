/*
 * Wraps Confluence's per-content property sets. Each method fetches the content's PropertySet from
 * the injected ConfluencePropertySetManager on every call, and does nothing or returns null when
 * there is no set. Setters write through PropertySet's text or string storage and log at debug
 * level. Getters first check that the key exists, so an absent key reads as null. No state is kept
 * between calls beyond the injected manager.
 */
package com.brineren.confluence.adhoclists.content;

import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.opensymphony.module.propertyset.PropertySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class DefaultComalaPropertiesSetManager implements ComalaPropertiesSetManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultComalaPropertiesSetManager.class);

	private final ConfluencePropertySetManager confluencePropertySetManager;	
	
	public DefaultComalaPropertiesSetManager(ConfluencePropertySetManager confluencePropertySetManager) {
		this.confluencePropertySetManager = confluencePropertySetManager;
	}
	
    public void setTextProperty(ContentEntityObject content, String key, String data) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        // A content object without a property set has its write skipped, with no error and no log.
        if (propertySet != null) {
     		propertySet.setText(key, data);
    		
    		// The guard avoids building the message string when debug logging is off.
    		if (log.isDebugEnabled()) {
    			log.debug(key + " content property set with "+data+" value for content " + content.getIdAsString());
    		}
        }
    }
    
    public String getTextProperty(ContentEntityObject content, String key) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        
        // Checking exists first makes an absent key return null rather than relying on how getText
        // treats a missing key.
        if (propertySet != null && propertySet.exists(key)) {
        	return propertySet.getText(key);
        }
        return null;
    }

    public void setStringProperty(ContentEntityObject content, String key, String data) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        if (propertySet != null) {
     		propertySet.setString(key, data);
    		
    		if (log.isDebugEnabled()) {
    			log.debug(key + " content property set with "+ data + " value for content " + content.getIdAsString());
    		}
        }
    }
    
    public String getStringProperty(ContentEntityObject content, String key) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        
        if (propertySet != null && propertySet.exists(key)) {
        	return propertySet.getString(key);
        }
        return null;
    }
    
	public void removeProperty(ContentEntityObject content, String key) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        // A missing property set makes removal a no-op.
        if (propertySet != null) {
        	propertySet.remove(key);
        }
	}
	
    public Integer getTypeProperty(ContentEntityObject content, String key) {
        PropertySet propertySet = confluencePropertySetManager.getPropertySet(content);
        
        if (propertySet != null && propertySet.exists(key)) {
        	// Returns PropertySet's numeric type code for the key, boxed, or null when the key or
        	// the set is absent.
        	return propertySet.getType(key);
        }
        return null;
    }

}
