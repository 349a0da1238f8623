/*
 * Describes a keyed store of analytics values with a key check, a stream of all values and a bulk
 * clear, plus constants for size and eviction.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts;

import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public interface WorkflowsStoreGateway<T, U> {

    int MAX_ELEMENTS = 1000;

    /**
     * Read together with EVICTION_UNIT, this gives 24 hours.
     */
    long EVICTION_VALUE = 24L;

    TimeUnit EVICTION_UNIT = TimeUnit.HOURS;

    boolean persist(final T key, final U markupAnalyticsStats);

    boolean keyExist(final T key);

    Stream<U> getAll();

    void removeAll();

}
