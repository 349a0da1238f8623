/*
 * Receives the four page and blog post "all approve" and "all reject" events from the event
 * publisher and passes each one unchanged to the inherited handleEventTrigger. The class has no
 * handling of its own and no state beyond what the superclass constructor stores. Any difference
 * in how approvals and rejections are treated therefore comes from the shared TriggersListener
 * logic, not from this class.
 */
package com.brineren.confluence.workflow.listeners.triggers.approvals;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.events.BlogPostAllApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostAllRejectEvent;
import com.brineren.confluence.workflow.events.PageAllApproveEvent;
import com.brineren.confluence.workflow.events.PageAllRejectEvent;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class AllApprovalsTriggersListener extends TriggersListener {
    
    /**
     * The event publisher is the third parameter here but the last argument of the super call, so
     * adding or reordering parameters needs the super call checked as well.
     */
    public AllApprovalsTriggersListener(
        WorkflowAccessor workflowAccessor,
        WorkflowActionManager workflowActionManager, 
        @ComponentImport EventPublisher eventPublisher,
        EventHistoryManager eventHistoryManager,
        @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }
    
    /**
     * Each listener method takes exactly one event type, because the publisher routes events by
     * the annotated method's parameter type; supporting a new event type means adding another
     * annotated method.
     */
    @EventListener
    public void onBlogPostAllApproveEvent(BlogPostAllApproveEvent event) {
        handleEventTrigger(event);
    }
    
    @EventListener
    public void onBlogPostAllRejectEvent(BlogPostAllRejectEvent event) {
        handleEventTrigger(event);
    }
    
    @EventListener
    public void onPageAllApproveEvent(PageAllApproveEvent event) {
        handleEventTrigger(event);
    }
    
    @EventListener
    public void onPageAllRejectEvent(PageAllRejectEvent event) {
        handleEventTrigger(event);
    }
    
}
