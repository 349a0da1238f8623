/*
 * Declares reading, writing and removing keyed properties on a Confluence content object, with
 * separate text and string variants and a lookup of a stored key's type code.
 */
package com.brineren.confluence.adhoclists.content;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ComalaPropertiesSetManager {

	void setTextProperty(ContentEntityObject content, String key, String data);
	
	String getTextProperty(ContentEntityObject content, String key);
	
	void setStringProperty(ContentEntityObject content, String key, String data);
	
	String getStringProperty(ContentEntityObject content, String key);
	
	void removeProperty(ContentEntityObject content, String key);
	
	Integer getTypeProperty(ContentEntityObject content, String key);
}
