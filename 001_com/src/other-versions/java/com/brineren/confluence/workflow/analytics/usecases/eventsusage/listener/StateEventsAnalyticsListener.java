/*
 * Counts state-related events for analytics. Four handlers cover state expiry, expiry updates, and
 * state transitions on pages and on blog posts. Each calls one helper that increments a
 * state-event counter and the shared total counter. Event contents are not inspected; only the
 * arrival of an event matters.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.states.event.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.PageStateTransitionEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class StateEventsAnalyticsListener extends WorkflowsListener {

    /**
     * Selected by the "stateEventCounterUseCase" qualifier; it counts only the four state events
     * handled here.
     */
    private final EventCounterManager stateEventCounterUseCase;
    /**
     * Uses the same qualifier as the task listener's total counter, so state and task events add
     * to the bean of that name.
     */
    private final EventCounterManager totalEventCounterUseCase;



    public StateEventsAnalyticsListener(
            final EventPublisher eventPublisher,
            @Qualifier("stateEventCounterUseCase") final EventCounterManager stateEventCounterUseCase,
            @Qualifier("totalEventCounterUseCase") final EventCounterManager totalEventCounterUseCase) {
        super(eventPublisher);
        this.stateEventCounterUseCase = stateEventCounterUseCase;
        this.totalEventCounterUseCase = totalEventCounterUseCase;
    }

    @EventListener
    public void onStateExpireEvent(final StateExpireEvent event){
        incrementCounters();
    }

    @EventListener
    public void onStateExpiryUpdatedEvent(final StateExpiryUpdatedEvent event){
        incrementCounters();
    }

    @EventListener
    public void onPageStateTransitionEvent(final PageStateTransitionEvent event){
        incrementCounters();
    }

    @EventListener
    public void onBlogPostStateTransitionEvent(final BlogPostStateTransitionEvent event){
        incrementCounters();
    }


    /**
     * Increments both total events counter and state events counter
     */
    private void incrementCounters(){
        // The total goes first; a failure there skips the state counter for that event.
        totalEventCounterUseCase.increment();
        stateEventCounterUseCase.increment();
    }
}
