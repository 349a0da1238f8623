/*
 * Counts completed read acknowledgements for analytics. Each ReadAckCompletedEventImpl delivered
 * to the handler adds one to the shared total counter and one to the read-ack counter, and Spring
 * picks both counters by qualifier name.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class ReadAckEventsAnalyticsListener extends WorkflowsListener {

    private final EventCounterManager readAckEventCounterUseCase;
    private final EventCounterManager totalEventCounterUseCase;

    public ReadAckEventsAnalyticsListener(EventPublisher eventPublisher,
            @Qualifier("readAckEventCounterUseCase") EventCounterManager readAckEventCounterUseCase,
            @Qualifier("totalEventCounterUseCase") EventCounterManager totalEventCounterUseCase) {
        super(eventPublisher);
        this.readAckEventCounterUseCase = readAckEventCounterUseCase;
        this.totalEventCounterUseCase = totalEventCounterUseCase;
    }

    @EventListener
    public void onReadAckCompletedEvent(ReadAckCompletedEventImpl event) {
        // The total goes first, as in the other listeners. No field of the event is read, so every
        // completion counts once.
        this.totalEventCounterUseCase.increment();
        this.readAckEventCounterUseCase.increment();
    }

}
