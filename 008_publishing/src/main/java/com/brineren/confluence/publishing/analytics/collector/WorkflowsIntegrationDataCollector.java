/*
 * Tracks two workflow-related publishing timestamps in global Bandana storage and reports them as
 * StatField values. setTimeStampStat records the current epoch milliseconds under a stat key, and
 * getAnalyticsFields reads each requested key back, defaulting to 0 when it was never written.
 * Values are read when the fields are built, not when their suppliers run.
 */
package com.brineren.confluence.publishing.analytics.collector;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.publishing.analytics.AnalyticsDataCollector;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class WorkflowsIntegrationDataCollector implements AnalyticsDataCollector {

    public static final String LATEST_PAGE_PUBLISHED_ACTION = "latestPagePublishedAction";
    public static final String LATEST_FINAL_WORKFLOW_VERSION_PUBLISHED = "latestFinalWorkflowVersionPublished";

    private final BandanaManager bandanaManager;

    private final List<String> allStats;

    public WorkflowsIntegrationDataCollector(final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;

        // Used as the full set when no filter is given.
        this.allStats = Arrays.asList(LATEST_PAGE_PUBLISHED_ACTION, LATEST_FINAL_WORKFLOW_VERSION_PUBLISHED);
    }

    private StatField obtainLastTimePublishPageMacroWasInvoked() {
        Optional<Long> latestTimestamp = this.getTimeStampStat(LATEST_PAGE_PUBLISHED_ACTION);
        return new StatField(LATEST_PAGE_PUBLISHED_ACTION, () -> latestTimestamp.orElse(0L));
    }

    private StatField obtainLastTimeFinalPageWasPublished() {
        Optional<Long> latestTimestamp = this.getTimeStampStat(LATEST_FINAL_WORKFLOW_VERSION_PUBLISHED);
        return new StatField(LATEST_FINAL_WORKFLOW_VERSION_PUBLISHED, () -> latestTimestamp.orElse(0L));
    }

    @Override
    public void setTimeStampStat(Clock time, String key) {
        // Both arguments are required, and a null throws NullPointerException with the given
        // message before anything is stored.
        Objects.requireNonNull(time, "Time cannot be null");
        Objects.requireNonNull(key, "Bandana Key cannot be null");
        this.bandanaManager.setValue(new ConfluenceBandanaContext(), key, time.millis());
    }

    @Override
    public List<StatField> getAnalyticsFields(List<String> filterNames) {
        List<StatField> fields = new ArrayList<>();

        // A null or empty filter means both stats, in allStats order.
        if (filterNames == null || filterNames.isEmpty()) {
            filterNames = allStats;
        }

        // Names other than the two stat constants are ignored, and a repeated name produces a
        // repeated field.
        for(String name : filterNames) {
            when(name, statName -> LATEST_PAGE_PUBLISHED_ACTION.equals(statName), () -> fields.add(obtainLastTimePublishPageMacroWasInvoked()));
            when(name, statName -> LATEST_FINAL_WORKFLOW_VERSION_PUBLISHED.equals(statName), () -> fields.add(obtainLastTimeFinalPageWasPublished()));
        }

        return fields;
    }

    @SuppressWarnings("unchecked")
    private <T> Optional<T> getTimeStampStat(String bandanaKey) {
        // The cast is unchecked: the stored object is taken to be the Long that setTimeStampStat
        // wrote, and an absent key becomes an empty Optional.
        Object bandanaEntry = this.bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        return Optional.ofNullable((T) bandanaEntry);
    }
}
