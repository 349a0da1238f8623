/*
 * Declares reading the PublishManifest of a piece of content and setting one on a target page from
 * its source; setting it may throw PublishingException.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.publishing.model.PublishManifest;

public interface ManifestManager
{

    PublishManifest getManifest(ContentEntityObject page);

    void setManifest(AbstractPage source, AbstractPage target)
            throws PublishingException;
}
