// Stand-in for the host type com.atlassian.confluence.event.events.content.attachment.AttachmentVersionRemoveEvent: an attachment version was removed.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentVersionRemoveEvent extends AttachmentEvent {
    public AttachmentVersionRemoveEvent(Object source, Attachment attachment) { super(source, List.of(attachment)); }

}
