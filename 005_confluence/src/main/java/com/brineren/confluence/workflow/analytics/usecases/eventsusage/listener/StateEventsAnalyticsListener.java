/*
 * Counts state-related events for analytics: state expiry, expiry updates, and page or blog post
 * state transitions each add one to the shared total counter and one to the state counter. No
 * event content is inspected, so every delivered event of these four types counts once per
 * counter. Spring picks the counters by qualifier name, and the publisher goes to the
 * WorkflowsListener parent.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class StateEventsAnalyticsListener extends WorkflowsListener {

    private final EventCounterManager stateEventCounterUseCase;
    private final EventCounterManager totalEventCounterUseCase;

    public StateEventsAnalyticsListener(EventPublisher eventPublisher,
            @Qualifier("stateEventCounterUseCase") EventCounterManager stateEventCounterUseCase,
            @Qualifier("totalEventCounterUseCase") EventCounterManager totalEventCounterUseCase) {
        super(eventPublisher);
        this.stateEventCounterUseCase = stateEventCounterUseCase;
        this.totalEventCounterUseCase = totalEventCounterUseCase;
    }

    @EventListener
    public void onStateExpireEvent(StateExpireEvent event) {
        // Expiry and expiry-update events are counted the same way as transitions.
        incrementCounters();
    }

    @EventListener
    public void onStateExpiryUpdatedEvent(StateExpiryUpdatedEvent event) {
        incrementCounters();
    }

    @EventListener
    public void onPageStateTransitionEvent(PageStateTransitionEvent event) {
        // Page and blog post transitions feed the same state counter, so the count does not tell
        // them apart.
        incrementCounters();
    }

    @EventListener
    public void onBlogPostStateTransitionEvent(BlogPostStateTransitionEvent event) {
        incrementCounters();
    }

    /**
     * Increments the total before the state counter, in the same order as the other listeners.
     */
    private void incrementCounters() {
        this.totalEventCounterUseCase.increment();
        this.stateEventCounterUseCase.increment();
    }

}
