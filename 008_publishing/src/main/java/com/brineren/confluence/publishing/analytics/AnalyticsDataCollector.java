/*
 * Contract for collectors that store timestamps and return named StatField values, optionally
 * limited to a list of stat names.
 */
package com.brineren.confluence.publishing.analytics;

import com.brineren.confluence.analytics.StatField;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public interface AnalyticsDataCollector {
    void setTimeStampStat(Clock time, String key);

    List<StatField> getAnalyticsFields(List<String> filterNames);

    default List<StatField> getAnalyticsFields() {
        return getAnalyticsFields(Collections.emptyList());
    };

    /**
     * Runs action only when filter accepts stat, so implementations call it once per predicate to
     * send each name to its matching producer.
     */
    default void when(String stat, Predicate<String> filter, Runnable action){
        if (filter.test(stat)) {
            action.run();
        }
    }
}
