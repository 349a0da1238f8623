/*
 * Listens for workflow custom events and page-parameter-updated events and passes each one
 * unchanged to the trigger handling inherited from TriggersListener, so both event kinds go
 * through the same code. The constructor only forwards its dependencies to the superclass.
 */
package com.brineren.confluence.workflow.listeners.triggers.workflow;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.events.WorkflowPageParameterUpdatedEventImpl;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class WorkflowTriggersListener extends TriggersListener {

    public WorkflowTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager, @ComponentImport EventPublisher eventPublisher,
                                    EventHistoryManager eventHistoryManager, @ComponentImport DarkFeatureManager darkFeatureManager) {

        // The superclass takes the same five services in a different order than this constructor,
        // with the event publisher last, so the argument order must follow the superclass
        // signature, not this one.
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    @EventListener
    public void onWorkflowCustomEvent(WorkflowCustomEvent e) {

        handleEventTrigger(e);
    }

    @EventListener
    public void onWorkflowPageParameterUpdatedEvent(WorkflowPageParameterUpdatedEventImpl e) {

        handleEventTrigger(e);
    }
}
