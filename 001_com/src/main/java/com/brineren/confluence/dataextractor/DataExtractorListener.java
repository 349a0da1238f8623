/*
 * Turns workflow and read-confirmation events on Confluence pages into queued tasks keyed by page
 * id. Each listener method casts the event's content to AbstractPage and hands it to one of two
 * helpers. Approval, state-change, state-expiry and approvals-reset events go to updatePage, which
 * queues a QueueWorkflowsContentPropertyItem. Read-ack created, completed, acknowledged, overdue
 * and due-date-change events go to updateReadAckPage, which queues a
 * QueueReadAckContentPropertyItem. Both helpers add to the same "content_queue" of the shared
 * MultiQueueTaskManager and skip null content.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.model.QueueReadAckContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.model.QueueWorkflowsContentPropertyItem;
import com.brineren.confluence.readack.events.ReadAckDueDateChangeEventImpl;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.events.ApprovalsResetEvent;
import com.brineren.workflow.event.StateChangeEvent;
import com.brineren.workflow.event.approval.ApprovalEvent;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;
import com.brineren.workflow.event.readack.ReadAckOverdueEvent;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;

public class DataExtractorListener extends WorkflowsListener {
    /**
     * Every item this listener creates goes into this manager's "content_queue", so workflow and
     * read-ack updates for a page share one queue.
     */
    private final MultiQueueTaskManager multiQueueTaskManager;

    /**
     * The publisher goes to WorkflowsListener; only the task manager is kept here.
     */
    public DataExtractorListener(EventPublisher eventPublisher, MultiQueueTaskManager multiQueueTaskManager) {
        super(eventPublisher);
        this.multiQueueTaskManager = multiQueueTaskManager;
    }

    @EventListener
    public void approvalEvent(ApprovalEvent event) {
        // The cast expects an AbstractPage; null content casts to null and is then dropped by the
        // helper.
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content);
    }

    @EventListener
    public void stateChangeEvent(StateChangeEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content);
    }



    @EventListener
    public void stateExpiryUpdatedEvent(StateExpiryUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content);
    }

    @EventListener
    public void readAckCreatedEvent(ReadAckCreatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateReadAckPage(content);
    }

    @EventListener
    public void readAckCompletedEvent(ReadAckCompletedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateReadAckPage(content);
    }

    @EventListener
    public void readAcknowlegedEvent(ReadAcknowledgedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateReadAckPage(content);
    }

    @EventListener
    public void readAckOverdue(ReadAckOverdueEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateReadAckPage(content);
    }

    @EventListener
    public void readAckDueDateChange(ReadAckDueDateChangeEventImpl event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateReadAckPage(content);
    }

    @EventListener
    public void approvalsReset(ApprovalsResetEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        if (content != null){
            updatePage(content);
        }

    }

    /**
     * Queues only the page id, not the page itself. Null content queues nothing, and repeated
     * events for one page each add their own task here.
     */
    private void updatePage(AbstractPage content){
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueWorkflowsContentPropertyItem(content.getId());
            multiQueueTaskManager.addTask("content_queue", queueContentPropertyItem);
        }
    }

    /**
     * Mirrors updatePage, but for the same page id it queues the read-ack item type instead of the
     * workflow one.
     */
    private void updateReadAckPage(AbstractPage content){
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueReadAckContentPropertyItem(content.getId());
            multiQueueTaskManager.addTask("content_queue", queueContentPropertyItem);
        }
    }

}
