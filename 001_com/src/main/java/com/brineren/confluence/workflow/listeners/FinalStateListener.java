/*
 * On each state transition event, resolves the workflows tied to the event's content and looks up
 * the transition's new state name in them. Every exception and error is caught and logged, so
 * nothing thrown while processing reaches the publisher.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to state transition events on content and looks up the new state in the workflows tied to the content.
 *
 */
public class FinalStateListener extends WorkflowsListener {
    private static final Logger log = LoggerFactory.getLogger(FinalStateListener.class);
    /**
     * The accessor is set once in the constructor and used to find the workflows for each event.
     */
    private WorkflowAccessor workflowAccessor;


    public FinalStateListener(@ComponentImport EventPublisher eventPublisher, WorkflowAccessor workflowAccessor) {
        super(eventPublisher);
        this.workflowAccessor = workflowAccessor;
    }

    @EventListener
    public void handleEvent(StateTransitionEvent event) {
        try {
            // The event is passed on as a ConfluenceEvent. An event that is not one makes this
            // cast throw ClassCastException, which the generic catch below logs.
            PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(null, (ConfluenceEvent) event);

            // Content that has no workflows ends processing here without logging.
            if (pageWorkflows == null)
                return;

            PageState newState = event.getState();
            AbstractPage page = (AbstractPage) event.getContent();
            // The state name stored in the event's PageState is used for this lookup.
            pageWorkflows.getState(newState.getState());
        } catch (WorkflowException e) {
            // Both branches log the message and stack trace at error level, so the debug setting
            // does not change the output.
            if (log.isDebugEnabled()) {
                log.error(e.getMessage(), e);
            } else {
                log.error(e.getMessage(), e);
            }
        } catch (Exception | Error e) {
            // Don't let any problems caused in the processing of the event propagate
            log.error(e.getMessage(), e);
        }
    }
}
