/*
 * Forwards task events on pages and blog posts to the inherited handleEventTrigger, which this
 * class does not override. The events covered are create, assign, unassign, complete, update,
 * delete, due-date create, update and delete, and due-date expiry. Each page event type and its
 * blog post counterpart get separate listener methods with identical bodies. The class's only
 * logic of its own is in the two updated-event handlers, which drop assign and unassign events so
 * each of those is processed once, by its dedicated handler.
 */
package com.brineren.confluence.workflow.listeners.triggers.tasks;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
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
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class TasksTriggersListener extends TriggersListener {

    public TasksTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager,
                                 @ComponentImport EventPublisher eventPublisher,
                                 EventHistoryManager eventHistoryManager, @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    /**
     * Each method's parameter type alone decides which events it receives. Adding a task event
     * type means adding a method here, and a type that extends one already listed may also arrive
     * at that type's listener.
     */
    @EventListener
    public void onPageTaskCreateEvent(PageTaskCreateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskCreateEvent(BlogPostTaskCreateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskAssignEvent(PageTaskAssignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskAssignEvent(BlogPostTaskAssignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskUnassignEvent(PageTaskUnassignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskUnassignEvent(BlogPostTaskUnassignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskCompleteEvent(PageTaskCompleteEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskCompleteEvent(BlogPostTaskCompleteEvent event) {
        handleEventTrigger(event);
    }

    /**
     * Due-date expiry is handled through a single type for both pages and blog posts, so it has
     * one listener rather than a page and blog post pair.
     */
    @EventListener
    public void onDefaultTaskDueDateExpiredEvent(DefaultTaskDueDateExpiredEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskDeletedEvent(PageTaskDeletedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskDeletedEvent(BlogPostTaskDeletedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskUpdatedEvent(PageTaskUpdatedEvent event) {
        //Assign/Unassign events are also Updated events and have their own handlers, so ignore them here.
        if ((event instanceof PageTaskAssignEvent) || (event instanceof PageTaskUnassignEvent)) {
            // Without this early return, an assign or unassign event would reach
            // handleEventTrigger twice, once here and once through its own listener.
            return;
        }
        // Any other updated-event subtype falls through to the shared trigger handling, including
        // subtypes without a dedicated handler here.
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskUpdatedEvent(BlogPostTaskUpdatedEvent event) {
        //Assign/Unassign events are also Updated events and have their own handlers, so ignore them here.
        if ((event instanceof BlogPostTaskAssignEvent) || (event instanceof BlogPostTaskUnassignEvent)) {
            // This is the same filter as the page handler, applied to the blog post assign and
            // unassign types. The two filters must stay in step whenever either side gains a
            // handler for another updated subtype.
            return;
        }
        handleEventTrigger(event);
    }

    /**
     * The due-date delete, create and update listeners do no filtering. If any of these types also
     * extended the updated events, it would reach handleEventTrigger a second time through the
     * updated handlers.
     */
    @EventListener
    public void onPageTaskDueDateDeletedEvent(PageTaskDueDateDeletedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskDueDateDeletedEvent(BlogPostTaskDueDateDeletedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskDueDateCreatedEvent(PageTaskDueDateCreatedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskDueDateCreatedEvent(BlogPostTaskDueDateCreatedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageTaskDueDateUpdatedEvent(PageTaskDueDateUpdatedEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostTaskDueDateUpdatedEvent(BlogPostTaskDueDateUpdatedEvent event) {
        handleEventTrigger(event);
    }
}
