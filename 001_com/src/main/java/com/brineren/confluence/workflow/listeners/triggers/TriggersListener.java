/*
 * Evaluates workflow triggers for Confluence events. handleEventTrigger logs the event, may record
 * it in the activity history, looks up the workflows attached to the event's content through
 * WorkflowAccessor, and evaluates each workflow's triggers. Each trigger that still holds is
 * passed to WorkflowActionManager, through queueAction or doAction depending on the trigger. The
 * public getPageWorkflows and evaluateTriggers can also be called directly, as a subclass does
 * with an event it builds itself, and that route skips the history step. Exceptions are caught and
 * logged at several levels, so one failing workflow does not stop the others.
 */
package com.brineren.confluence.workflow.listeners.triggers;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateInitEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionOverrideEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateInitEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionOverrideEvent;
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUnassignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUnassignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.TriggerEvents;

import java.util.Arrays;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates workflow triggers for content events.
 */
public class TriggersListener extends WorkflowsListener {
    private static final Logger log = LoggerFactory.getLogger(TriggersListener.class);

    /**
     * Protected so that subclasses can reach the same accessor and action manager.
     */
    protected final WorkflowAccessor workflowAccessor;
    protected final WorkflowActionManager workflowActionManager;

    private final DarkFeatureManager darkFeatureManager;
    private final EventHistoryManager eventHistoryManager;

    public TriggersListener(final WorkflowAccessor workflowAccessor,
            final WorkflowActionManager workflowActionManager,
            final EventHistoryManager eventHistoryManager,
            final DarkFeatureManager darkFeatureManager,
            final EventPublisher eventPublisher) {

        super(eventPublisher);
        this.workflowAccessor = workflowAccessor;
        this.workflowActionManager = workflowActionManager;
        this.darkFeatureManager = darkFeatureManager;
        this.eventHistoryManager = eventHistoryManager;
    }

    /**
     * Generic event handler for everything relevant to having triggers. A trigger listens to an event
     * and performs an action as a result of that event.
     */
    public void handleEventTrigger(ContentEvent event) {
        // Casts up to ConfluenceEvent so that content events and other events share a single code
        // path.
        handleEventTrigger((ConfluenceEvent) event);
    }

    /**
     * Also takes the events that are about content without being content events (task due dates,
     * inline comments).
     */
    public void handleEventTrigger(ConfluenceEvent event) {
        // Exceptions and Errors are both caught and logged, so a failure inside a workflow never
        // propagates back to the event publisher.
        try {
            logEventSource(event);
            // History is processed before the workflow lookup. A qualifying event is therefore
            // recorded even when its content has no workflows or the lookup fails.
            processHistoryEvent(event);
            final PageWorkflows pageWorkflows = getPageWorkflows(event);
            // A null result means the event is not evaluated further. getPageWorkflows already
            // logged the cause if a WorkflowException occurred.
            if (pageWorkflows == null) {
                return;
            }
            evaluateTriggers(pageWorkflows, event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    /**
     * Only writes debug output and does not filter anything. An event with a null source is logged
     * as coming from another node, but handleEventTrigger still processes it in full.
     */
    public void logEventSource(ConfluenceEvent event) {
        if (event.getSource() == null) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring other node source event: " + event);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Handling event: " + event);
            }
        }
    }

    /**
     * Get the workflows
     */
    public PageWorkflows getPageWorkflows(ConfluenceEvent event) {
        try {
            return workflowAccessor.getWorkflows(null, event);
        } catch (WorkflowException e) {
            // At debug level the full stack trace is logged. Otherwise only the exception message
            // is logged, and both go out at error level.
            if (log.isDebugEnabled()) {
                log.error("", e);
            } else {
                log.error(e.getMessage());
            }
            // Null is the signal to callers to stop. Both handleEventTrigger and the subclass
            // check for it.
            return null;
        }
    }

    public void evaluateTriggers(PageWorkflows pageWorkflows, ConfluenceEvent event) {
        // A single ValueStore is fetched once and shared by every workflow on the page. Actions
        // taken for one workflow can therefore affect what later workflows see.
        final ValueStore valueStore = pageWorkflows.getValueStore();

        for (Object o : pageWorkflows.getWorkflows()) {
            Workflow workflow = (Workflow) o;

            // Each workflow has its own try block, so one that fails does not stop evaluation of
            // the rest. A WorkflowException logs only its message, while any other Exception logs
            // a stack trace. Errors are not caught here.
            try {
                evaluateTriggers(workflow, valueStore, event);
            } catch (WorkflowException e) {
                log.error("error evaluating trigger on event " + TriggerEvents.eventToString(event) + ": " + e.getMessage());
            } catch (Exception e) {
                log.error("error evaluating trigger on event " + TriggerEvents.eventToString(event), e);
            }
        }
    }

    private void evaluateTriggers(Workflow workflow, ValueStore valueStore, ConfluenceEvent event) throws WorkflowException {

        // Only the triggers that the workflow returns for this particular event are considered.
        final Trigger[] triggers = workflow.getTriggers(event);

        final boolean debug = log.isDebugEnabled();
        if (debug) {
            log.debug(event.getSource() + " fired " + ToStringBuilder.reflectionToString(event));
            log.debug(workflow.toString().replace("\n", "\\n"));
            log.debug("triggers " + java.util.Arrays.asList(triggers).toString().replace("\n", "\\n"));
        }

        /*
         * Evaluate twice - once to collect the flags, and once again
         * right before acting on each flagged trigger
         */
        final boolean[] flags = new boolean[triggers.length];

        for (int i = 0; i < triggers.length; i++) {
            flags[i] = triggers[i].evaluate(valueStore);
        }

        if (debug) {
            // Produces output such as "Flags [true false ]" for two triggers, including the
            // trailing space before the closing bracket.
            StringBuffer sb = new StringBuffer("[");
            for (int i = 0; i < triggers.length; i++) {
                sb.append(flags[i]).append(" ");
            }
            sb.append("]");
            log.debug("Flags " + sb);
        }

        for (int i = 0; i < triggers.length; i++) {
            if (flags[i]) {
                final Trigger trigger = triggers[i];
                // Re-checks the trigger against the current store, because actions from earlier
                // triggers in this loop may have changed it.
                if (trigger.evaluate(valueStore)) {
                    // Which manager method receives the trigger depends only on the trigger's own
                    // isQueue flag.
                    if (trigger.isQueue()) {
                        if (log.isDebugEnabled()) {
                            log.debug("queueing trigger: " + trigger);
                        }

                        workflowActionManager.queueAction(workflow, valueStore, trigger);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("executing trigger, no queueing: " + trigger);
                        }

                        workflowActionManager.doAction(workflow, valueStore, trigger);
                    }
                }
            }
        }
    }

    /**
     * Lists the event classes that are sent to EventHistoryManager. Matching compares exact
     * classes, so a subclass of a listed event is not recorded unless it is listed as well.
     */
    private static final Class[] HANDLED_ACTIVITY_HISTORY_EVENTS = new  Class[] {
            StateExpireEvent.class,
            StateExpiryUpdatedEvent.class,
            BlogPostStateTransitionOverrideEvent.class,
            PageStateTransitionOverrideEvent.class,
            BlogPostStateInitEvent.class,
            PageStateInitEvent.class,
            PageStateTransitionEvent.class,
            BlogPostStateTransitionEvent.class,
            PageStateClosedEvent.class,
            BlogPostStateClosedEvent.class,
            PageApprovalApproveEvent.class,
            BlogPostApprovalApproveEvent.class,
            PageApprovalRejectEvent.class,
            BlogPostApprovalRejectEvent.class,
            PageApprovalAssignedEvent.class,
            BlogPostApprovalAssignedEvent.class,
            DefaultApprovalUnassignedEvent.class,
            ReadAckCompletedEventImpl.class,
            PageTaskCreateEvent.class,
            BlogPostTaskCreateEvent.class,
            PageTaskCompleteEvent.class,
            BlogPostTaskCompleteEvent.class,
            PageTaskDeletedEvent.class,
            BlogPostTaskDeletedEvent.class,
            PageTaskAssignEvent.class,
            BlogPostTaskAssignEvent.class,
            PageTaskUnassignEvent.class,
            BlogPostTaskUnassignEvent.class,
            DefaultTaskDueDateExpiredEvent.class,
            PageTaskUpdatedEvent.class,
            BlogPostTaskUpdatedEvent.class,
            PageTaskDueDateDeletedEvent.class,
            BlogPostTaskDueDateDeletedEvent.class,
            PageTaskDueDateUpdatedEvent.class,
            BlogPostTaskDueDateUpdatedEvent.class,
            PageTaskDueDateCreatedEvent.class,
            BlogPostTaskDueDateCreatedEvent.class,
            PageRemoveEvent.class,
            BlogPostRemoveEvent.class,
            PageMoveEvent.class,
            BlogPostMovedEvent.class,
    };

    protected void processHistoryEvent(ConfluenceEvent event) {
        // isEnabledForAllUsers returns an Optional, and an empty result defaults to true. History
        // is processed only when the feature state is known and the flag is not enabled for all
        // users.
        if (!darkFeatureManager.isEnabledForAllUsers("brineren.workflows.newactivity.listener.disabled").orElse(true)) {
            // Compares event.getClass() exactly against the array. A new list view is built on
            // every call, and each call scans it linearly.
            if (Arrays.asList(HANDLED_ACTIVITY_HISTORY_EVENTS).contains(event.getClass())) {
                eventHistoryManager.processHistoryEvent(event);
            }
        }
    }
}
