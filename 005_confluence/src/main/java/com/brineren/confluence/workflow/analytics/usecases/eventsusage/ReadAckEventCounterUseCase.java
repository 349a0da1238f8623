/*
 * Read-ack event counter: the inherited EventCounterUseCaseImpl logic reads and writes its running
 * total in the analytics entry under the read-ack events key.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

public class ReadAckEventCounterUseCase extends EventCounterUseCaseImpl {

    public ReadAckEventCounterUseCase(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        super(dispatcherAnalyticsManager, BandanaKeysCatalog.READ_ACK_EVENTS_COUNTER_KEY);
    }
}
