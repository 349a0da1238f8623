/*
 * Passes state-expiry, state-expiry-update and approval-due-date-expired events to the trigger
 * handling inherited from TriggersListener, so time-based changes can fire workflow triggers the
 * same way content events do. Each method hands over its event unchanged.
 */
package com.brineren.confluence.workflow.listeners.triggers.expiration;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.DefaultApprovalDueDateExpiredEvent;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class ExpirationTriggersListener extends TriggersListener {

    /**
     * The event publisher arrives third but is passed to the superclass last, after the history
     * manager and the feature manager.
     */
    public ExpirationTriggersListener(WorkflowAccessor workflowAccessor,
                                      WorkflowActionManager workflowActionManager,
                                      @ComponentImport EventPublisher eventPublisher,
                                      EventHistoryManager eventHistoryManager,
                                      @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }


        /**
         * Each listener method is bound to its event type by the annotation and does no filtering
         * before delegating.
         */
        @EventListener
    public void onStateExpireEvent(StateExpireEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onApprovalDueDateExpiredEvent(DefaultApprovalDueDateExpiredEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onStateExpiryUpdatedEvent(StateExpiryUpdatedEvent event) {
        handleEventTrigger(event);
    }
}
