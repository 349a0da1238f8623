/*
 * Contract for reading, writing, typing and removing named text or string entries stored against a
 * Confluence content entity, with getters returning a value or, presumably, nothing.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ComalaPropertiesSetManager {

    void setTextProperty(ContentEntityObject content, String key, String data);

    String getTextProperty(ContentEntityObject content, String key);

    void setStringProperty(ContentEntityObject content, String key, String data);

    String getStringProperty(ContentEntityObject content, String key);

    void removeProperty(ContentEntityObject content, String key);

    Integer getTypeProperty(ContentEntityObject content, String key);
}
