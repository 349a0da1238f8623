/*
 * Declares string properties stored on a Confluence content object under a key, with set, get and
 * remove operations.
 */
package com.brineren.confluence.checklists.content;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ComalaPropertiesManager {

    void setProperty(final ContentEntityObject content, final String key, final String data);

    String getProperty(final ContentEntityObject content, final String key);

    void removeProperty(final ContentEntityObject content, final String key);
}
