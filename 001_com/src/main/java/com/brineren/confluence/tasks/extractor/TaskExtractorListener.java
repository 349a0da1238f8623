/*
 * Turns each task event (creation, page or blog post update, assignment, completion, clearing,
 * deletion) into a queued job. Each handler pulls the affected AbstractPage from its event, and
 * updateTasks adds a QueueTasksContentPropertyItem holding that page's id to the "content_queue"
 * of the shared MultiQueueTaskManager. No task data is read here. The queued item carries only the
 * id, so whatever consumes the queue must load the content itself.
 */
package com.brineren.confluence.tasks.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;
import com.brineren.confluence.dataextractor.model.QueueTasksContentPropertyItem;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.tasks.event.TaskDeletedEvent;
import com.brineren.confluence.tasks.event.TasksClearedEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.WorkflowsListener;

public class TaskExtractorListener extends WorkflowsListener {

    private final MultiQueueTaskManager multiQueueTaskManager;

    public TaskExtractorListener(EventPublisher eventPublisher, MultiQueueTaskManager multiQueueTaskManager) {
        super(eventPublisher);
        this.multiQueueTaskManager = multiQueueTaskManager;
    }

    @EventListener
    public void onTaskCreated(TaskCreateEvent event) {
        // The cast assumes the event content is an AbstractPage; any other content type fails here
        // with a ClassCastException before anything is queued.
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskUpdated(PageTaskUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onBlogTaskUpdated(BlogPostTaskUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskAssigned(TaskAssignEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTasksCompleted(TaskCompleteEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTasksCleared(TasksClearedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskDelete(TaskDeletedEvent event) {
        // Deletion events expose the page through its PageState rather than through getContent, so
        // the page is read from the state, which must be non-null here.
        PageState state = event.getState();
        AbstractPage content = state.getPage();
        updateTasks(content);
    }


    /**
     * Null content is skipped silently. Each call enqueues one new item with no de-duplication, so
     * three events for the same page add three items with the same id.
     */
    private void updateTasks(AbstractPage content) {
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueTasksContentPropertyItem(content.getId());
            multiQueueTaskManager.addTask("content_queue", queueContentPropertyItem);
        }
    }

}
