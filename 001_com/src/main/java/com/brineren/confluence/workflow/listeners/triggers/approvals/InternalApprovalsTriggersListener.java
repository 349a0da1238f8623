/*
 * Handles the six approval events (approve, assign and reject for pages and blog posts) with its
 * own override of handleEventTrigger instead of the inherited one. Each event is logged, recorded
 * in history and matched to the content's page workflows. When workflows exist, triggers are
 * evaluated first and the event is then passed to the StateHandler. Every exception or error
 * raised on this path is logged and swallowed, so a failure never reaches the publisher that fired
 * the event.
 */
package com.brineren.confluence.workflow.listeners.triggers.approvals;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.listeners.StateHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalApprovalsTriggersListener extends TriggersListener {

    private static final Logger log = LoggerFactory.getLogger(InternalApprovalsTriggersListener.class);

    /**
     * Receives each approval event only after triggers have run, and only for content that has
     * page workflows.
     */
    private final StateHandler stateHandler;

    public InternalApprovalsTriggersListener(
            WorkflowAccessor workflowAccessor,
            WorkflowActionManager workflowActionManager,
            @ComponentImport EventPublisher eventPublisher,
            StateHandler stateHandler,
            EventHistoryManager eventHistoryManager,
            @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
        this.stateHandler = stateHandler;
    }

    /**
     * All six listener methods reach the override below, so the base class handling is bypassed
     * for these events.
     */
    @EventListener
    public void onBlogPostApprovalApproveEvent(BlogPostApprovalApproveEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostApprovalAssignedEvent(BlogPostApprovalAssignedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostApprovalRejectEvent(BlogPostApprovalRejectEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageApprovalApproveEvent(PageApprovalApproveEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageApprovalAssignedEvent(PageApprovalAssignedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageApprovalRejectEvent(PageApprovalRejectEvent event) {
        handleEventTrigger(event);
    }

    @Override
    public void handleEventTrigger(ContentEvent event) {
        try {
            logEventSource(event);
            // History is written before the workflow lookup, so events on content with no
            // workflows are still recorded.
            processHistoryEvent(event);
            PageWorkflows pageWorkflows = getPageWorkflows(event);
            // A null result means the content has no workflows; both trigger evaluation and state
            // handling are skipped.
            if (pageWorkflows == null) {
                return;
            }
            evaluateTriggers(pageWorkflows, event);
            // The cast relies on the event being an InternalApprovalEvent. If it is not, the
            // ClassCastException is caught and logged below, but only after the triggers have
            // already run for that event.
            stateHandler.handle((InternalApprovalEvent) event, pageWorkflows);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            // Errors are caught as well, so nothing thrown during handling propagates back into
            // the event publisher.
            log.error("There has been an error handling the event.", e);
        }
    }
}
