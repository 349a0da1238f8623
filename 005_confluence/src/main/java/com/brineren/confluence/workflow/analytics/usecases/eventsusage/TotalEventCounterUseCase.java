/*
 * Total event counter: the inherited EventCounterUseCaseImpl logic keeps its running total under
 * the total events key, and each listener here increments it alongside its own counter.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

public class TotalEventCounterUseCase extends EventCounterUseCaseImpl {

    public TotalEventCounterUseCase(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        super(dispatcherAnalyticsManager, BandanaKeysCatalog.TOTAL_EVENTS_COUNTER_KEY);
    }
}
