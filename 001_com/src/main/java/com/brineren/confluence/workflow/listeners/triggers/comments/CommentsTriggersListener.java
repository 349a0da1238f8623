/*
 * Forwards five kinds of page-comment and inline-comment events to the trigger handling inherited
 * from TriggersListener, so that creating, editing, removing and resolving comments can all fire
 * workflow triggers. Each listener method passes its event on unchanged and adds no filtering of
 * its own.
 */
package com.brineren.confluence.workflow.listeners.triggers.comments;

import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

public class CommentsTriggersListener extends TriggersListener {

    /**
     * The collaborators are passed to the superclass in a different order than they are received,
     * with the event publisher moved to last; keep this order if either signature changes.
     */
    public CommentsTriggersListener(WorkflowAccessor workflowAccessor, WorkflowActionManager workflowActionManager, @ComponentImport EventPublisher eventPublisher, EventHistoryManager eventHistoryManager, @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
    }

    /**
     * Invoked by the event system for each published event of the parameter type; the other
     * listener methods follow the same pattern.
     */
    @EventListener
    public void onCommentCreateEvent(CommentCreateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onCommentUpdateEvent(CommentUpdateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onCommentRemoveEvent(CommentRemoveEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onInlineCommentCreateEvent(InlineCommentCreateEvent event) {
        handleEventTrigger(event);
    }

    @EventListener
    public void onInlineCommentResolveEvent(InlineCommentResolveEvent event) {
        handleEventTrigger(event);
    }
}
