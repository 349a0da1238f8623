/*
 * Task event counter: the inherited EventCounterUseCaseImpl logic reads and writes its running
 * total in the analytics entry under the task events key.
 */
package com.brineren.confluence.workflow.analytics.usecases.eventsusage;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

public class TaskEventCounterUseCase extends EventCounterUseCaseImpl {

    public TaskEventCounterUseCase(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        super(dispatcherAnalyticsManager, BandanaKeysCatalog.TASK_EVENTS_COUNTER_KEY);
    }
}
