/*
 * Attachment change whose owner is reloaded as a page, using the id captured at construction.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;

public class PageAttachmentEntityChange extends AttachmentEntityChange {

    public PageAttachmentEntityChange(AbstractPage pageObject, String fileName, int attachmentVersion, int type) {
        super(pageObject, fileName, attachmentVersion, type);
    }

    @Override
    protected ContentEntityObject loadEntityObject() {
        return pageManager.getPage(contentId);
    }

}
