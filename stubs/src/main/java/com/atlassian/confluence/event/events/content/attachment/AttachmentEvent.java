// Stand-in for the host type com.atlassian.confluence.event.events.content.attachment.AttachmentEvent: an event
// about attachments of one container.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public abstract class AttachmentEvent extends ContentEvent {
    private final List<Attachment> attachments;

    protected AttachmentEvent(Object source, List<Attachment> attachments) {
        super(source);
        this.attachments = attachments;
    }

    public List<Attachment> getAttachments() { return attachments; }

    public Attachment getAttachment() { return attachments.isEmpty() ? null : attachments.get(0); }

    /** The container of the attachments. */
    @Override
    public ContentEntityObject getContent() { return getAttachment() == null ? null : getAttachment().getContainer(); }

}
