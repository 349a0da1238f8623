/*
 * Routes page and blog post assign and unassign events, plus the default approval-unassigned
 * event, to the inherited handleEventTrigger. Each of the five listener methods does nothing but
 * delegate, so all five event types follow one shared handling path. The class keeps no fields of
 * its own and holds only the dependencies it passes to the superclass.
 */
package com.brineren.confluence.workflow.listeners.triggers.assignments;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.states.event.blogpost.BlogPostAssignEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostUnassignEvent;
import com.brineren.confluence.states.event.page.PageAssignEvent;
import com.brineren.confluence.states.event.page.PageUnassignEvent;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class AssignmentTriggersListener extends TriggersListener {
    
    /**
     * Matches the other trigger listeners' dependencies; the publisher moves to the last position
     * in the super call.
     */
    public AssignmentTriggersListener(WorkflowAccessor workflowAccessor,
                                      WorkflowActionManager workflowActionManager,
                                      @ComponentImport EventPublisher eventPublisher,
                                      EventHistoryManager eventHistoryManager,
                                      @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    @EventListener
    public void onPageAssignEvent(PageAssignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostAssignEvent(BlogPostAssignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onPageUnassignEvent(PageUnassignEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostUnassignEvent(BlogPostUnassignEvent event) {
        handleEventTrigger(event);
    }
    
    /**
     * This event type comes from the workflow events package rather than the states event packages
     * used above. It still takes the same delegating path, so approval unassignment is handled
     * exactly like a page or blog post unassignment.
     */
    @EventListener
    public void onApprovalUnassignedEvent(DefaultApprovalUnassignedEvent event) {
        handleEventTrigger(event);
    }
}
