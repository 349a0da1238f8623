/*
 * Attachment change whose owner is reloaded as a blog post, using the id captured at construction.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.Date;

public class BlogPostAttachmentEntityChange extends AttachmentEntityChange {
    private Date blogPostCreatedDate;

    public BlogPostAttachmentEntityChange(AbstractPage pageObject, String fileName, int attachmentVersion, Date blogPostCreatedDate, int type) {
        super(pageObject, fileName, attachmentVersion, type);
        this.blogPostCreatedDate = blogPostCreatedDate;
    }

    @Override
    protected ContentEntityObject loadEntityObject() {
        // Uses the page manager shared through EntityChange. It returns whatever that lookup
        // gives, so a missing post leads getEntity to warn.
        return pageManager.getBlogPost(contentId);
    }
}
