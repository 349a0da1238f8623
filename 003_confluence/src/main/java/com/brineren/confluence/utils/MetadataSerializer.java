/*
 * Declares reading and writing named metadata values on content objects, and getting or extending
 * their metadata names as an array or a string.
 */
package com.brineren.confluence.utils;

import com.atlassian.confluence.core.ContentEntityObject;

public interface MetadataSerializer {

    String[] getMetadataNames(ContentEntityObject ceo);
    String getMetadataNamesString(ContentEntityObject ceo);
    String addMetadataName(String namesString, String name);

    String getMetadataValue(ContentEntityObject ceo, String valueName);
    void setMetadataValue(ContentEntityObject ceo, String valueName, String value);
}
