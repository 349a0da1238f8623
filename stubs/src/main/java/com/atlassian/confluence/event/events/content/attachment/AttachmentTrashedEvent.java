// Stand-in for the host type com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent: an attachment was trashed.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentTrashedEvent extends AttachmentEvent {
    public AttachmentTrashedEvent(Object source, Attachment attachment) { super(source, List.of(attachment)); }

}
