/*
 * Turns each workflow page parameter update event into a queued task for that page. The event's
 * content is cast to AbstractPage, and a parameters content-property queue item that carries only
 * the page id is added to "content_queue". Whatever consumes that queue does the property work.
 */
package com.brineren.confluence.workflow.parameter.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;
import com.brineren.confluence.dataextractor.queue.model.QueueWorkflowsParametersContentPropertyItem;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.event.WorkflowPageParameterUpdatedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowParametersListener extends WorkflowsListener {

    private static final Logger log = LoggerFactory.getLogger(WorkflowParametersListener.class);
    private final GaldalinQueueService galdalinQueueService;

    public WorkflowParametersListener(@ComponentImport EventPublisher eventPublisher,
                                      GaldalinQueueService galdalinQueueService) {
        super(eventPublisher);
        this.galdalinQueueService = galdalinQueueService;
    }

    @EventListener
    public void onPageParameterEvent(WorkflowPageParameterUpdatedEvent event) {
        // Throws ClassCastException if the event's content is not an AbstractPage.
        AbstractPage content = (AbstractPage) event.getContent();
        AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueWorkflowsParametersContentPropertyItem(content.getId());
        galdalinQueueService.addTask("content_queue", queueContentPropertyItem);
    }
}
