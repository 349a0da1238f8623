// Stand-in for the host type com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent: a new
// version of an attachment was uploaded.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentUpdateEvent extends AttachmentEvent {
    private final Attachment oldAttachment;

    public AttachmentUpdateEvent(Object source, Attachment attachment, Attachment oldAttachment) {
        super(source, List.of(attachment));
        this.oldAttachment = oldAttachment;
    }

}
