/*
 * Approval event counter: the inherited EventCounterUseCaseImpl logic reads and writes its running
 * total in the analytics entry under the approval events key.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

public class ApprovalEventCounterUseCase extends EventCounterUseCaseImpl {

    public ApprovalEventCounterUseCase(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        super(dispatcherAnalyticsManager, BandanaKeysCatalog.APPROVAL_EVENTS_COUNTER_KEY);
    }

}
