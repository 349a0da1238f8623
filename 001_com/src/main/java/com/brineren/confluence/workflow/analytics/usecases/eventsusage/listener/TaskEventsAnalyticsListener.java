/*
 * Counts task activity for analytics. Eleven annotated handlers each take one task event type:
 * create, complete, delete, assign and update for pages and for blog posts, plus due-date expiry.
 * None of them reads its event; each calls one shared helper that increments two counters. One
 * counter is only for task events. The other is a running total requested under the same qualifier
 * the state-event listener uses, so both listeners feed the bean of that name. The event publisher
 * is handed to the superclass.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class TaskEventsAnalyticsListener extends WorkflowsListener {

    /**
     * Selected by the "taskEventCounterUseCase" qualifier; it counts only the task events handled
     * in this class.
     */
    private final EventCounterManager taskEventCounterUseCase;
    /**
     * Selected by the "totalEventCounterUseCase" qualifier; it gets one increment call per handled
     * event, alongside the task counter.
     */
    private final EventCounterManager totalEventCounterUseCase;


    public TaskEventsAnalyticsListener(
            final EventPublisher eventPublisher,
            @Qualifier("taskEventCounterUseCase") final EventCounterManager taskEventCounterUseCase,
            @Qualifier("totalEventCounterUseCase") final EventCounterManager totalEventCounterUseCase) {
        // Passes the publisher up to the superclass; this class keeps no reference of its own to
        // it.
        super(eventPublisher);
        this.taskEventCounterUseCase = taskEventCounterUseCase;
        this.totalEventCounterUseCase = totalEventCounterUseCase;

    }

    /**
     * The parameter type decides which events reach this handler and the event object itself is
     * never read, so one page task creation means one increment call on each counter.
     */
    @EventListener
    public void onPageTaskCreateEvent(final PageTaskCreateEvent event){
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskCreateEvent(final BlogPostTaskCreateEvent event){
        incrementCounters();
    }

    @EventListener
    public void onPageTaskCompleteEvent(final PageTaskCompleteEvent event){
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskCompleteEvent(final BlogPostTaskCompleteEvent event){
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskDeletedEvent(final BlogPostTaskDeletedEvent event){
        incrementCounters();
    }

    @EventListener
    public void onPageTaskDeletedEvent(final PageTaskDeletedEvent event){
        incrementCounters();
    }

    @EventListener
    public void onBlogPostTaskAssignEvent(final BlogPostTaskAssignEvent event){
        incrementCounters();
    }

    @EventListener
    public void onPageTaskAssignEvent(final PageTaskAssignEvent event){
        incrementCounters();
    }

    /**
     * Due-date expiry has no separate page or blog post handler here; it is counted the same way
     * as every other task event.
     */
    @EventListener
    public void onDefaultTaskDueDateExpiredEvent(final DefaultTaskDueDateExpiredEvent event){
         incrementCounters();
    }

    @EventListener
    public void onPageTaskUpdatedEvent(final PageTaskUpdatedEvent event){
       incrementCounters();
    }
    
    @EventListener
    public void onBlogPostTaskUpdatedEvent(final BlogPostTaskUpdatedEvent event){
        incrementCounters();
    }


    /**
     * Increments both total events counter and task events counter
     */
    private void incrementCounters(){
        // The total is incremented first, so if that call throws, the task counter is not
        // incremented for this event.
        totalEventCounterUseCase.increment();
        taskEventCounterUseCase.increment();
    }
}
