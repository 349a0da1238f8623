/*
 * Handles page and blog post state-transition events with an overridden handleEventTrigger that
 * does more than the other trigger listeners. It logs the event, passes it to processHistoryEvent
 * and looks up the content's workflows. It then calls AtlassianMetadataHandler.updateProperties on
 * the transitioned page and reloads the workflows when that call returns true. Finally it hands
 * the event and workflows to StateHandler before calling evaluateTriggers, and catches and logs
 * every failure, including those from the casts.
 */
package com.brineren.confluence.workflow.listeners.triggers.state;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.metadata.atlassian.AtlassianMetadataHandler;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.listeners.StateHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateTransitionTriggersListener extends TriggersListener {
    private static final Logger log = LoggerFactory.getLogger(StateTransitionTriggersListener.class);

    private final StateHandler stateHandler;
    private final AtlassianMetadataHandler atlassianMetadataHandler;

    public StateTransitionTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager,
                                           @ComponentImport EventPublisher eventPublisher,
                                           StateHandler stateHandler,
                                           AtlassianMetadataHandler atlassianMetadataHandler,
                                           EventHistoryManager eventHistoryManager,
                                           @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
        this.stateHandler = stateHandler;
        this.atlassianMetadataHandler = atlassianMetadataHandler;
    }

    @EventListener
    public void onBlogPostStateTransitionEvent(BlogPostStateTransitionEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageStateTransitionEvent(PageStateTransitionEvent event) {
        handleEventTrigger(event);
    }

    @Override
    public void handleEventTrigger(ContentEvent event) {
        try {
            logEventSource(event);
            processHistoryEvent(event);
            PageWorkflows pageWorkflows = getPageWorkflows(event);
            // Returning here leaves the processHistoryEvent call above in effect. Events for
            // content without workflows are still processed for history but reach neither
            // StateHandler nor evaluateTriggers.
            if (pageWorkflows == null) {
                return;
            }

            // If the event is not a StateTransitionEvent, or its content is not an AbstractPage,
            // the cast throws ClassCastException. The outer catch logs it and all later steps are
            // skipped.
            if (atlassianMetadataHandler.updateProperties(
                    (AbstractPage) ((StateTransitionEvent) event).getContent(), pageWorkflows)) {
                // When updateProperties returns true, the workflows are fetched again from
                // WorkflowAccessor. Later steps then use the reloaded object rather than the one
                // read before the update.
                try {
                    pageWorkflows = workflowAccessor.getWorkflows(pageWorkflows.getPage(), event);
                } catch (WorkflowException e) {
                    // With debug logging on, the full stack trace is written at error level with
                    // an empty message; otherwise only the exception message is logged.
                    if (log.isDebugEnabled())
                        log.error("", e);
                    else
                        log.error(e.getMessage());
                }
            }

            // StateHandler runs before evaluateTriggers, and both receive the same, possibly
            // reloaded, PageWorkflows.
            stateHandler.handle((StateTransitionEvent) event, pageWorkflows);
            evaluateTriggers(pageWorkflows, event);

        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }
}
