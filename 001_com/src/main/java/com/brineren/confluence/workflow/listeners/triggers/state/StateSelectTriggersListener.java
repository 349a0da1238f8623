/*
 * Passes page and blog post state-select events to the inherited handleEventTrigger without
 * overriding it. These events therefore take the base class's default path rather than the
 * customised ones used for closed, transition and all-tasks events. The class holds no state of
 * its own, and every collaborator goes to the TriggersListener constructor.
 */
package com.brineren.confluence.workflow.listeners.triggers.state;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.states.event.blogpost.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class StateSelectTriggersListener extends TriggersListener {

    public StateSelectTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager,
                                       @ComponentImport EventPublisher eventPublisher,
                                       EventHistoryManager eventHistoryManager,
                                       @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    /**
     * Page and blog post variants are separate event types, so each needs its own listener method
     * even though both do the same thing.
     */
    @EventListener
    public void onPageStateSelectEvent(PageStateSelectEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onBlogPostStateSelectEvent(BlogPostStateSelectEvent event) {
        handleEventTrigger(event);
    }

}
