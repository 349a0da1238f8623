/*
 * Change to a page. The source page is located by space key and title, and then, when the version
 * is positive, that historical version is loaded. An optional publish manifest lets the change
 * detect whether the destination page has moved on since it was last published. Attachment changes
 * created here are page attachment changes.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageChange extends AbstractPageChange {
	
    private static final Logger log = LoggerFactory.getLogger(PageChange.class);

    private static final String PAGE_NOT_FOUND_MESSAGE =
            "The page could not be retrieved. If it should exists and the error still persists, this may require to " +
                    "rebuilt Confluence index. Space key is ''{0}'', page name is ''{1}'', page version is ''{2}''";

    /**
     * Null when the four-argument constructor is used. isUpdatedInDestination then always returns
     * false.
     */
    private PublishManifest manifest;

    public PageChange(Page source, long destinationId, int type, Map<PublishingOption, Boolean> spacePublishingOptions) {
        super(source.getTitle(), destinationId, source.getVersion(), type, spacePublishingOptions);
    }

    public PageChange(Page source, long destinationId, int type, Map<PublishingOption, Boolean> spacePublishingOptions, PublishManifest manifest) {
        this(source, destinationId, type, spacePublishingOptions);
        this.manifest = manifest;
    }

    @Override
    public ConfluenceEntityObject getEntity(String spaceKey) {
        // The title lookup gives the current page. Historical versions are reached only through it
        // in the next step.
        AbstractPage sourcePage = pageManager.getPage(spaceKey, name);
        if (sourcePage != null && version > 0) {
            // A positive version replaces the current page with that version, and this may itself
            // be null. A version of 0 or below keeps the current page.
            sourcePage = pageManager.getPageByVersion(sourcePage, version);
        }

        if (sourcePage == null) {
            log.warn(MessageFormat.format(PAGE_NOT_FOUND_MESSAGE, spaceKey, name, version));
        }
        return sourcePage;
    }

    @Override
    public ConfluenceEntityObject getDestEntity() {
        return pageManager.getPage(destinationId);
    }

    @Override
    public AttachmentEntityChange createAttachmentEntityChange(AbstractPage pageObject, String fileName, int attachmentVersion, int type) {
        return new PageAttachmentEntityChange(pageObject, fileName, attachmentVersion, type);
    }

    public boolean isUpdatedInDestination() {
        // True only for UPDATE changes with a manifest whose recorded destination version differs
        // from the destination's current version. For example, recorded 4 and current 6 gives
        // true, while equal versions give false.
        return type == UPDATE && manifest != null &&
                manifest.getDestinationVersion() != manifest.getCurrentDestinationVersion();
    }

    public PublishManifest getManifest() {
        return manifest;
    }
}
