/*
 * State event counter: the inherited EventCounterUseCaseImpl logic reads and writes its running
 * total in the analytics entry under the state events key.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

public class StateEventCounterUseCase extends EventCounterUseCaseImpl {

    public StateEventCounterUseCase(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        super(dispatcherAnalyticsManager, BandanaKeysCatalog.STATE_EVENTS_COUNTER_KEY);
    }
}
