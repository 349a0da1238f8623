/*
 * Forwards four kinds of read-acknowledgement events (created, acknowledged, completed and
 * overdue) into the shared trigger handling inherited from TriggersListener. Each @EventListener
 * method is a one-line pass-through to handleEventTrigger. This class does not override that
 * method, so whatever the base class does applies equally to all four event types.
 */
package com.brineren.confluence.workflow.listeners.triggers.readack;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.readack.events.ReadAckCreatedEventImpl;
import com.brineren.confluence.readack.events.ReadAckOverdueEventImpl;
import com.brineren.confluence.readack.events.ReadAcknowledgedEventImpl;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class ReadAckTriggersListener extends TriggersListener {

    public ReadAckTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager,
                                   @ComponentImport EventPublisher eventPublisher,
                                   EventHistoryManager eventHistoryManager,
                                   @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    /**
     * The parameter type alone decides which events reach each method. A new read-ack event type
     * therefore needs its own method of this same form.
     */
    @EventListener
    public void onReadAckCompletedEvent(ReadAckCompletedEventImpl event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onReadAckCreatedEvent(ReadAckCreatedEventImpl event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onReadAcknowledgedEvent(ReadAcknowledgedEventImpl event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onReadAckOverdueEvent(ReadAckOverdueEventImpl event) {
        handleEventTrigger(event);
    }
}
