package com.brineren.confluence.workflow.analytics.usecases.eventsusage;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts.EventCounterManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps an event counter and stores its value as an analytics entry under the given key.
 */
public abstract class EventCounterUseCaseImpl implements EventCounterManager {

    private final DispatcherAnalyticsManager dispatcherAnalyticsManager;
    private AtomicInteger counter;
    private final String key;

    public EventCounterUseCaseImpl(DispatcherAnalyticsManager dispatcherAnalyticsManager, String key) {
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;

        this.counter = new AtomicInteger(0);
        this.key = key;
    }

    @Override
    public synchronized void increment() {
        // The stored entry is read and added to, so totals stored earlier are kept.
        int value = get() + 1;
        this.counter.set(value);
        this.dispatcherAnalyticsManager.setAnalyticsEntry(this.key, value);
    }

    @Override
    public int get() {
        // Reads the stored entry, not the in-memory counter. A missing entry counts as 0, and a
        // non-Integer value throws ClassCastException.
        Object counter = dispatcherAnalyticsManager.getAnalyticsEntry(this.key);
        if (counter != null) {
            return (Integer) counter;
        }

        return 0;
    }

    @Override
    public synchronized void reset() {
        // The in-memory counter is zeroed first, so the stored value and later increments both
        // start from 0.
        this.counter.set(0);
        this.dispatcherAnalyticsManager.setAnalyticsEntry(this.key, this.counter.get());
    }
}
