/*
 * For each attachment in a trash event on a page, publishes a WorkflowAttachmentRemoveEvent and
 * then a WorkflowAttachmentChangedEvent. Both carry the original event's source, the attachment
 * and the page. Trash events whose content is not an AbstractPage publish nothing.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;

import org.springframework.stereotype.Component;

/**
 * Listens to {@link AttachmentTrashedEvent} and publishes a remove and a changed workflow event
 * for every trashed attachment of a page.
 */
@Component
public class AttachmentTrashedListener extends WorkflowsListener {


    public AttachmentTrashedListener(@ComponentImport EventPublisher eventPublisher) {
        super(eventPublisher);
    }

    @EventListener
    public void handle(AttachmentTrashedEvent event) {
        // This check also guards the cast on the next line, so non-page content never reaches it.
        if (event.getContent() instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) event.getContent();

            // The events are ordered remove, then changed, for each attachment in turn, so
            // trashing three attachments publishes six events.
            for (Attachment attachment : event.getAttachments()) {
                WorkflowAttachmentRemoveEvent workflowEvent = new WorkflowAttachmentRemoveEvent(event.getSource(), attachment, page);
                eventPublisher.publish(workflowEvent);
                //also publish a changed event for the same attachment
                WorkflowAttachmentChangedEvent attachmentChangedEvent = new WorkflowAttachmentChangedEvent(event.getSource(), attachment, page);
                eventPublisher.publish(attachmentChangedEvent);
            }
        }
    }
}
