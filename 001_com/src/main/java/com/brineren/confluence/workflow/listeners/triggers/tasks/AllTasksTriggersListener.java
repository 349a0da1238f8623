/*
 * Handles the events raised when all tasks on a page or blog post are complete. The overridden
 * handleEventTrigger logs the event source, passes the event to processHistoryEvent and looks up
 * the content's workflows. When workflows exist, it hands the event to StateHandler and then calls
 * evaluateTriggers. It follows the same order as the state-transition listener but has no metadata
 * update or workflow reload between the lookup and state handling.
 */
package com.brineren.confluence.workflow.listeners.triggers.tasks;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.AllBlogPostTasksCompleteEvent;
import com.brineren.confluence.tasks.event.page.AllPageTasksCompleteEvent;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.StateHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllTasksTriggersListener extends TriggersListener {
    private static final Logger log = LoggerFactory.getLogger(AllTasksTriggersListener.class);

    private final StateHandler stateHandler;

    public AllTasksTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager,
                                    @ComponentImport EventPublisher eventPublisher,
                                    StateHandler stateHandler, EventHistoryManager eventHistoryManager,
                                    @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
        this.stateHandler = stateHandler;
    }

    @EventListener
    public void onAllBlogPostTasksCompleteEvent(AllBlogPostTasksCompleteEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onAllPageTasksCompleteEvent(AllPageTasksCompleteEvent event) {
        handleEventTrigger(event);
    }

    @Override
    public void handleEventTrigger(ContentEvent event) {
        // Exceptions and Errors are logged and not rethrown, so a failing step stops the remaining
        // steps for this event only.
        try {
            logEventSource(event);
            processHistoryEvent(event);
            PageWorkflows pageWorkflows = getPageWorkflows(event);
            // A null lookup ends processing after the history step. StateHandler and
            // evaluateTriggers run only for content that has workflows.
            if(pageWorkflows == null) {
                return;
            }
            // The cast fixes the type passed to StateHandler.handle. An event that is not an
            // AllTasksCompleteEvent throws ClassCastException, which is caught below, and
            // evaluateTriggers is then skipped.
            stateHandler.handle((AllTasksCompleteEvent)event, pageWorkflows);
            evaluateTriggers(pageWorkflows, event);

        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }
}
