/*
 * Routes page and blog post state-closed events through a shortened trigger path. Both listener
 * methods call handleEventTrigger, which is overridden here to do two things: log the event source
 * and pass the event to processHistoryEvent. Unlike the transition and all-tasks listeners, it
 * never looks up page workflows and never calls evaluateTriggers.
 */
package com.brineren.confluence.workflow.listeners.triggers.state;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateClosedTriggersListener extends TriggersListener {
    private static final Logger log = LoggerFactory.getLogger(StateClosedTriggersListener.class);

    /**
     * All four dependencies go straight to the TriggersListener constructor; this class keeps no
     * state besides its logger.
     */
    public StateClosedTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager,
                                       @ComponentImport EventPublisher eventPublisher,
                                       EventHistoryManager eventHistoryManager,
                                       @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    @EventListener
    public void onBlogPostStateClosedEvent(BlogPostStateClosedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageStateClosedEvent(PageStateClosedEvent event) {
        handleEventTrigger(event);
    }

    @Override
    public void handleEventTrigger(ContentEvent event) {
        // Exceptions and Errors from either step are logged and swallowed rather than propagated
        // to the publisher. A failure inside logEventSource also skips processHistoryEvent for
        // that event.
        try {
            logEventSource(event);
            processHistoryEvent(event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }
}
