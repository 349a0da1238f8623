/*
 * Declares how to read, write and remove properties attached to a content object by string key,
 * with separate text-valued and string-valued methods.
 */
package com.brineren.confluence.checklists.content;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ComalaPropertiesSetManager {
    void setTextProperty(ContentEntityObject content, String key, String data);

    String getTextProperty(ContentEntityObject content, String key);

    void setStringProperty(ContentEntityObject content, String key, String data);

    String getStringProperty(ContentEntityObject content, String key);

    void removeProperty(ContentEntityObject content, String key);

    /**
     * The boxed return type lets implementations return null.
     */
    Integer getTypeProperty(ContentEntityObject content, String key);

}
