/*
 * Consumes the workflow attachment events republished by the attachment listener. For each one it
 * looks up the page workflows, evaluates triggers against them and then passes the event to the
 * ApprovalPersistanceHandler. Unlike the other trigger listeners, it does not call
 * processHistoryEvent, so history is recorded only by the listener that republished the event.
 * Exceptions and errors are logged and swallowed.
 */
package com.brineren.confluence.workflow.listeners.triggers.attachments;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.listeners.ApprovalPersistanceHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsAttachmentsTriggersListener extends TriggersListener {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsAttachmentsTriggersListener.class);

    /**
     * Called only after triggers have been evaluated, and only for content that has page
     * workflows.
     */
    private final ApprovalPersistanceHandler approvalPersistanceHandler;

    public WorkflowsAttachmentsTriggersListener(WorkflowAccessor workflowAccessor,
        WorkflowActionManager workflowActionManager,
        @ComponentImport EventPublisher eventPublisher,
        ApprovalPersistanceHandler approvalPersistanceHandler,
        EventHistoryManager eventHistoryManager,
        @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
        this.approvalPersistanceHandler = approvalPersistanceHandler;
    }

    @EventListener
    public void onWorkflowAttachmentEvent(WorkflowAttachmentEvent event) {
        handleEventTrigger(event);
    }

    @Override
    public void handleEventTrigger(ContentEvent event) {
        try {
            logEventSource(event);
            // A null result means the content has no workflows, so neither triggers nor approval
            // persistence run.
            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }
            evaluateTriggers(pageWorkflows, event);
            // For calls coming from the listener method above, the event is always a
            // WorkflowAttachmentEvent, so this cast cannot fail there.
            approvalPersistanceHandler.handle((WorkflowAttachmentEvent) event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            // Catching Error keeps any failure from propagating into the publisher that delivered
            // the republished event.
            log.error("There has been an error handling the event.", e);
        }
    }


}
