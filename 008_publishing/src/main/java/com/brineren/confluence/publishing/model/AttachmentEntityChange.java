/*
 * Base for a change to one attachment, named by file name, on a page or blog post. Only the owning
 * content's id is kept. The owner is reloaded through loadEntityObject, which each subclass
 * implements for its content type, and the attachment is then resolved by name and version. The
 * static attachment manager must be installed with setAttachmentManager before getEntity is
 * called.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;

import java.text.MessageFormat;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttachmentEntityChange extends EntityChange {
    private static final Logger log = LoggerFactory.getLogger(AttachmentEntityChange.class);

    private static final String ATTACHMENT_NOT_FOUND_MESSAGE =
            "The attachment or the page containing it could not be retrieved. If it should exists and the error still " +
                    "persists, this may require to rebuilt Confluence index. Attachment name is ''{0}'', page id is ''{1}''";

    /**
     * Id of the owning page or blog post, captured at construction so the owner can be reloaded
     * later.
     */
    protected long contentId;
    /**
     * Shared by all instances and set once through the static setter.
     */
    private static AttachmentManager attachmentManager;

    protected AttachmentEntityChange(AbstractPage pageObject, String fileName, int attachmentVersion, int type) {
        super(fileName, attachmentVersion, type);
        this.contentId = pageObject.getId();
    }

    @Override
    public ConfluenceEntityObject getEntity(@Nullable String spaceKey) {
        ContentEntityObject sourcePage = loadEntityObject();
        Attachment sourceAttachment = null;
        if (sourcePage != null) {
            // A positive version selects that exact attachment version. Zero or a negative value
            // falls back to the lookup by name alone.
            if (version > 0) {
                sourceAttachment = attachmentManager.getAttachment(sourcePage, name, version);
            } else {
                sourceAttachment = attachmentManager.getAttachment(sourcePage, name);
            }
        }
        // A missing owner and a missing attachment both end here: a warning is logged and null is
        // returned instead of an exception.
        if (sourceAttachment == null) {
            log.warn(MessageFormat.format(ATTACHMENT_NOT_FOUND_MESSAGE, name, contentId));
        }
        return sourceAttachment;
    }

    protected abstract ContentEntityObject loadEntityObject();

    public static void setAttachmentManager(AttachmentManager am) {
        attachmentManager = am;
    }
}
