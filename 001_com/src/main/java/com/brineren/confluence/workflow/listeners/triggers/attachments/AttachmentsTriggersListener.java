/*
 * Listens for Confluence attachment create, update and version-remove events. Activity export
 * files and attachments added to drafts are filtered out, and the remaining events are recorded in
 * history and matched to page workflows. Only when workflows exist, each attachment is republished
 * as a workflow-specific attachment event followed by a WorkflowAttachmentChangedEvent, and the
 * owning content is then reindexed. This class never calls evaluateTriggers itself; trigger
 * evaluation is left to whatever consumes the republished events.
 */
package com.brineren.confluence.workflow.listeners.triggers.attachments;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentVersionRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentCreateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentUpdateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentVersionRemoveEvent;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import java.lang.reflect.Constructor;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentsTriggersListener extends TriggersListener {

    private static final Logger log = LoggerFactory.getLogger(AttachmentsTriggersListener.class);

    /**
     * Used only to count versions when deciding between a remove event and a version-remove event.
     */
    private final AttachmentManager attachmentManager;
    private final ConfluenceIndexer indexer;

    public AttachmentsTriggersListener(
        WorkflowAccessor workflowAccessor,
        WorkflowActionManager workflowActionManager,
        @ComponentImport EventPublisher eventPublisher,
        @ComponentImport AttachmentManager attachmentManager,
        @ComponentImport ConfluenceIndexer indexer,
        EventHistoryManager eventHistoryManager,
        @ComponentImport DarkFeatureManager darkFeatureManager) {

        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
        this.attachmentManager = attachmentManager;
        this.indexer = indexer;
    }

    @EventListener
    public void onAttachmentCreateEvent(AttachmentCreateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onAttachmentUpdateEvent(AttachmentUpdateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onAttachmentVersionRemoveEvent(AttachmentVersionRemoveEvent event) {
        handleEventTrigger(event);
    }

    /**
     * Selects the event class by reflection, since all four workflow event classes share the
     * constructor signature (Object, Attachment, AbstractPage). A NoSuchMethodException logs and
     * returns, so no events of any kind are published for that call.
     */
    private void generateWorkflowAttachmentEvent(AttachmentEvent event) {

        Constructor<?> constructor;
        try {
            if (event instanceof AttachmentCreateEvent) {
                constructor = WorkflowAttachmentCreateEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);

            } else if (event instanceof AttachmentUpdateEvent) {
                constructor = WorkflowAttachmentUpdateEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);

            } else if (event instanceof AttachmentVersionRemoveEvent && ((AttachmentVersionRemoveEvent) event).getAttachment().getLatestVersion() != null
                && attachmentManager.getAllVersions((Attachment) event.getAttachment().getLatestVersion()).size() == 1) {

                // Chosen when the latest version exists and the manager lists exactly one version.
                // For example, a count of 1 yields WorkflowAttachmentRemoveEvent, while a count of
                // 3 or a null latest version falls through to WorkflowAttachmentVersionRemoveEvent
                // in the else branch.
                constructor = WorkflowAttachmentRemoveEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);

            } else if (!(event instanceof AttachmentVersionRemoveEvent)) {
                // Any other AttachmentEvent subtype is logged and produces no events.
                log.error("invalid event " + event);
                return;

            } else {
                constructor = WorkflowAttachmentVersionRemoveEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);
            }
        } catch (NoSuchMethodException e) {
            log.error("could not create constructor", e);
            return;
        }

        // Two events are published per attachment: the type-specific one first, then the changed
        // event.
        for (Attachment att : event.getAttachments()) {
            try {
                eventPublisher.publish(constructor.newInstance(event.getSource(), att, event.getContent()));

            } catch (Exception e) {
                log.error("Error instantiating attachment event", e);
                // Returning here stops the whole loop. The failing attachment gets no changed
                // event, and any later attachments get no events at all.
                return;
            }

            // The explicit cast throws if the content is not an AbstractPage; handleEventTrigger
            // catches that and logs it.
            eventPublisher.publish(new WorkflowAttachmentChangedEvent(event.getSource(), att, (AbstractPage) event.getContent()));
        }
    }

    @Override
    public void handleEventTrigger(ContentEvent event) {
        try {
            logEventSource(event);
            // The cast holds for the three subscribed event types, which are all AttachmentEvent
            // subclasses.
            AttachmentEvent attachmentEvent = (AttachmentEvent) event;
            Attachment attachment = attachmentEvent.getAttachment();

            // Page activity CSV files are added by the "Attach Activity" feature and must not fire triggers.
            String pageActivityCSVAttachmentRegEx = "^page_activity.*[A-Za-z]{8}\\.csv$";

            // Only create events are filtered on this name. For example,
            // "page_activity_x_AbCdEfGh.csv" matches because it begins with page_activity and ends
            // in eight letters followed by .csv. An update event for the same file still fires
            // triggers.
            if (event instanceof AttachmentCreateEvent && Objects.nonNull(attachment) && attachment.getFileName().matches(pageActivityCSVAttachmentRegEx)) {
                log.warn("Ignoring trigger attachmentadded or attachmentschanged for page {}. Attach activity feature has generated the attachment {}",
                        event.getContent().getIdAsString(), attachment.getFileName());
                return;
            }

            // The empty fallback never reaches the zip pattern, because that check sits inside a
            // block that requires a non-null attachment.
            String spaceKey = attachment != null ? attachment.getSpaceKey() : "";

            ContentEntityObject ceo = event.getContent();

            if (event instanceof AttachmentCreateEvent && Objects.nonNull(attachment)) {

                // Attachments added to drafts are ignored.
                if (ceo instanceof Draft) {
                    // Returning here also skips history recording, so attachments added to drafts
                    // leave no history entry.
                    log.warn("Ignoring trigger attachmentadded or attachmentschanged for draft {}. Attach activity feature has generated the attachment {}",
                            ceo.getTitle(), attachment.getFileName());
                    return;
                }

                // Space activity zips on the space home page come from the "Attach Activity" feature.
                String spaceActivityZipAttachmentRegEx = "^" + spaceKey + "_activity.*[A-Za-z]{8}.zip$";
                if (ceo instanceof Page && ((Page) ceo).isHomePage() && attachment.getFileName().matches(spaceActivityZipAttachmentRegEx)) {
                    log.warn("Ignoring trigger attachmentadded or attachmentschanged for space home page {}. Attach activity feature has generated the attachment {}",
                            ((Page) ceo).getSpaceKey(), attachment.getFileName());
                    return;
                }
            }

            // History is recorded only after all the filters above have passed, and before the
            // workflow lookup.
            processHistoryEvent(event);
            PageWorkflows pageWorkflows = getPageWorkflows(event);

            // Without workflows, no workflow events are published and the content is not
            // reindexed.
            if (pageWorkflows == null) {
                return;
            }

            // Reindexing still happens even if publishing stopped early, because
            // generateWorkflowAttachmentEvent logs its failures and returns normally.
            generateWorkflowAttachmentEvent(attachmentEvent);

            // reindex the content the attachment belongs to
            indexer.reIndex(event.getContent());

        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            // Errors are swallowed here too, so a failure never reaches the original attachment
            // event's publisher.
            log.error("There has been an error handling the event.", e);
        }
    }
}
