/*
 * Counts task activity for analytics: creating, completing, deleting, assigning and updating tasks
 * on pages and blog posts, plus default due-date expiry, each add one to the shared total counter
 * and one to the task counter. None of the handlers reads its event, so each delivered event of
 * the eleven handled types counts once. Spring picks both counters by qualifier name, and the
 * publisher is handed to the WorkflowsListener parent.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class TaskEventsAnalyticsListener extends WorkflowsListener {

    private final EventCounterManager taskEventCounterUseCase;
    private final EventCounterManager totalEventCounterUseCase;

    public TaskEventsAnalyticsListener(EventPublisher eventPublisher,
            @Qualifier("taskEventCounterUseCase") EventCounterManager taskEventCounterUseCase,
            @Qualifier("totalEventCounterUseCase") EventCounterManager totalEventCounterUseCase) {
        super(eventPublisher);
        this.taskEventCounterUseCase = taskEventCounterUseCase;
        this.totalEventCounterUseCase = totalEventCounterUseCase;
    }

    @EventListener
    public void onPageTaskCreateEvent(PageTaskCreateEvent event) {
        // Page and blog post versions of each action have separate handlers but feed the same two
        // counters, so the task count does not tell pages from blog posts.
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskCreateEvent(BlogPostTaskCreateEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onPageTaskCompleteEvent(PageTaskCompleteEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskCompleteEvent(BlogPostTaskCompleteEvent event) {
        incrementCounters();
    }

    /**
     * Deletions count as activity just like creations, so a create followed by a delete adds two,
     * not zero.
     */
    @EventListener
    public void onBlogPostTaskDeletedEvent(BlogPostTaskDeletedEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onPageTaskDeletedEvent(PageTaskDeletedEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskAssignEvent(BlogPostTaskAssignEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onPageTaskAssignEvent(PageTaskAssignEvent event) {
        incrementCounters();
    }

    /**
     * Due-date expiry is counted here with the task events rather than with the state events.
     */
    @EventListener
    public void onDefaultTaskDueDateExpiredEvent(DefaultTaskDueDateExpiredEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onPageTaskUpdatedEvent(PageTaskUpdatedEvent event) {
        // Updates are counted too, so one edited task can raise both counters many times.
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskUpdatedEvent(BlogPostTaskUpdatedEvent event) {
        incrementCounters();
    }

    /**
     * Same order as the other listeners: the total first, then the task counter.
     */
    private void incrementCounters() {
        this.totalEventCounterUseCase.increment();
        this.taskEventCounterUseCase.increment();
    }

}
