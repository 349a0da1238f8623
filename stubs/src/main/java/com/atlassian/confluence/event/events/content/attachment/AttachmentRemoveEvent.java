// Stand-in for the host type com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent: an attachment was removed.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentRemoveEvent extends AttachmentEvent {
    public AttachmentRemoveEvent(Object source, Attachment attachment) { super(source, List.of(attachment)); }

    public AttachmentRemoveEvent(Object source, List<Attachment> attachments) { super(source, attachments); }
}
