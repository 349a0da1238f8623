// Stand-in for the host type com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent: an attachment was added.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentCreateEvent extends AttachmentEvent {
    public AttachmentCreateEvent(Object source, Attachment attachment) { super(source, List.of(attachment)); }

}
