/*
 * Contract for an event counter that can be incremented, read and reset.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage.contracts;

public interface EventCounterManager {

    void increment();

    int get();

    void reset();
}
