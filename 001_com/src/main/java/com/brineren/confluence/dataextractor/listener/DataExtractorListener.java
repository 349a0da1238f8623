/*
 * Turns workflow, approval, state-expiry and read-acknowledgement events into queued tasks for
 * later persistence. Each handler casts the event's content to AbstractPage and passes it to one
 * of three private helpers. A helper ignores null content and otherwise adds a task carrying the
 * page ID to the queue named by ContentPropertyPersistenceJob.QUEUE_NAME. Approval, state-change,
 * state-expiry and approvals-reset events queue a workflows item, and the five read-ack events
 * queue a read-ack item. A state change also queues a workflow-parameters item. Nothing is
 * persisted here; the items run when that job flushes the queue.
 */
package com.brineren.confluence.dataextractor.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.job.ContentPropertyPersistenceJob;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;
import com.brineren.confluence.dataextractor.queue.model.QueueReadAckContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.model.QueueWorkflowsContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.model.QueueWorkflowsParametersContentPropertyItem;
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

    private final GaldalinQueueService galdalinQueueService;

    public DataExtractorListener(@ComponentImport EventPublisher eventPublisher, GaldalinQueueService galdalinQueueService) {
        super(eventPublisher);
        this.galdalinQueueService = galdalinQueueService;
    }

    @EventListener
    public void approvalEvent(ApprovalEvent event) {
        // The cast assumes the event content is an AbstractPage or null; any other content type
        // throws ClassCastException before the null check in updatePage is reached.
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content);
    }

    @EventListener
    public void stateChangeEvent(StateChangeEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        // A state change queues two separate items for the same page: the workflows item first,
        // then the workflow-parameters item.
        updatePage(content);
        updatePageWorkflowParameters(content);
    }

    @EventListener
    public void stateExpiryUpdatedEvent(StateExpiryUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updatePage(content);
    }

    @EventListener
    public void readAckCreatedEvent(ReadAckCreatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        // Read-ack events queue a QueueReadAckContentPropertyItem, not the workflows item used by
        // approval and state events.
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
    public void approvalsReset(ApprovalsResetEvent event){
        AbstractPage content = (AbstractPage) event.getContent();
        if (content != null){
            updatePage(content);
        }

    }

    /**
     * Only the page ID goes into the task, not the page object. Each event adds a new task, so
     * several events for one page before the next flush queue several items for it.
     */
    private void updatePage(AbstractPage content) {
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueWorkflowsContentPropertyItem(content.getId());
            galdalinQueueService.addTask(ContentPropertyPersistenceJob.QUEUE_NAME, queueContentPropertyItem);
        }
    }

    private void updateReadAckPage(AbstractPage content) {
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueReadAckContentPropertyItem(content.getId());
            galdalinQueueService.addTask(ContentPropertyPersistenceJob.QUEUE_NAME, queueContentPropertyItem);
        }
    }

    private void updatePageWorkflowParameters(AbstractPage content) {
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueWorkflowsParametersContentPropertyItem(content.getId());
            galdalinQueueService.addTask(ContentPropertyPersistenceJob.QUEUE_NAME, queueContentPropertyItem);
        }
    }

}
