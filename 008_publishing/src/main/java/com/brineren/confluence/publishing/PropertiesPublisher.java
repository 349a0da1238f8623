/*
 * Declares copying content properties from a source to a target, and checking whether that copy is
 * already in place.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.ContentEntityObject;

public interface PropertiesPublisher
{

    void copyProperties(ContentEntityObject sourcePage, ContentEntityObject targetPage);

    boolean arePropertiesCopied(ContentEntityObject sourcePage, ContentEntityObject targetPage);

}
