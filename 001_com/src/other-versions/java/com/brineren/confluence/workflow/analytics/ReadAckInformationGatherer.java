/*
 * Builds StatField entries about read-and-acknowledge usage and records their timestamps in global
 * Bandana storage. getAnalyticsFields maps each requested name to one of four builders through the
 * when helper, and falls back to all four names when none are given. The two count fields query
 * ReadAckExtractor only when run, while the two timestamp fields read Bandana at the moment the
 * field is built. setReadAckTimeStampStat writes the values that those timestamp fields later
 * read.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.readack.extractors.ReadAckExtractor;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is injected mainly to the custom ExtendedAnalyticsManager and gathers analytics data
 * about the use of the read & ack macro.
 */
public class ReadAckInformationGatherer {
    private static Logger logger = LoggerFactory.getLogger(ReadAckInformationGatherer.class);
    public static final String STAT_READ_ACK_MACRO_TOTAL = "readAckMacroTotal";
    public static final String STAT_READ_ACK_PAGES_TOTAL = "activeReadAcks";
    public static final String LATEST_READ_CONFIRMATION = "latestReadConfirmation";
    public static final String LATEST_READERS_MODIFIED = "latestReadersModified";

    private final ReadAckExtractor readAckExtractor;
    private final BandanaManager bandanaManager;
    /**
     * A fixed-size list in report order, used as the default filter when no names are requested.
     */
    private final List<String> allStats;

    public ReadAckInformationGatherer(ReadAckExtractor readAckExtractor, BandanaManager bandanaManager) {
        this.readAckExtractor = readAckExtractor;
        this.bandanaManager = bandanaManager;
        allStats = Arrays.asList(
                STAT_READ_ACK_MACRO_TOTAL,
                STAT_READ_ACK_PAGES_TOTAL,
                LATEST_READ_CONFIRMATION,
                LATEST_READERS_MODIFIED
        );
    }

    private StatField obtainCurrentWorkflowsWithReadAck() {
        return new StatField(STAT_READ_ACK_MACRO_TOTAL,
                () -> readAckExtractor.getNumberOfWorkflowsWithReadAck(Integer.MAX_VALUE));
    }

    private StatField obtainNumberOfPagesWithReadAck() {
        return new StatField(STAT_READ_ACK_PAGES_TOTAL,
                () -> readAckExtractor.getNumberOfPagesWithReadAck(Integer.MAX_VALUE));
    }

    private StatField obtainLatestReadConfirmationTimestamp() {
        // The Bandana lookup happens here, when the field is built, and the lambda only unwraps
        // the captured value. A timestamp written after getAnalyticsFields returns is therefore
        // not seen by this field, and a missing key gives 0.
        final Optional<Long> latestTimestamp = getReaAckTimeStampStat(LATEST_READ_CONFIRMATION);
        return new StatField(LATEST_READ_CONFIRMATION, () -> latestTimestamp.orElse(0L));
    }

    private StatField obtainLatestReadersModifiedTimestamp() {
        // Same build-time read as above, for the readers-modified key.
        final Optional<Long> latestTimestamp = getReaAckTimeStampStat(LATEST_READERS_MODIFIED);
        return new StatField(LATEST_READERS_MODIFIED, () -> latestTimestamp.orElse(0L));
    }

    /**
     * If an empty or null filter of desired stats is passed, then all the available stats are returned.
     * @param names the desired analytics fields that we want to return. The same constants defined in this class should be used.
     * @return a list of StatField matching the requested names.
     */
    public List<StatField> getAnalyticsFields(final List<String> names) {
        List<StatField> fields = new ArrayList<>();
        List<String> filterNames = names;
        // Null and empty lists both select allStats, which gives the four fields in that list's
        // order.
        if (filterNames == null || filterNames.isEmpty()) {
            filterNames = allStats;
        }
        // Names are matched one at a time, so output order follows the input. An unknown or null
        // name adds nothing, and a repeated name adds the field again: [activeReadAcks, x,
        // activeReadAcks] yields two page-count fields.
        for (String name : filterNames) {
            // The four constants are distinct, so at most one of these checks fires for each name.
            when(name, STAT_READ_ACK_MACRO_TOTAL::equals, () -> fields.add(obtainCurrentWorkflowsWithReadAck()));
            when(name, STAT_READ_ACK_PAGES_TOTAL::equals, () -> fields.add(obtainNumberOfPagesWithReadAck()));
            when(name, LATEST_READ_CONFIRMATION::equals, () -> fields.add(obtainLatestReadConfirmationTimestamp()));
            when(name, LATEST_READERS_MODIFIED::equals, () -> fields.add(obtainLatestReadersModifiedTimestamp()));
        }
        return fields;
    }

    /**
     * Stores time.millis() as a Long under the given key in the global context. A fixed Clock at
     * 5000 ms stores 5000, which the timestamp fields then report.
     */
    public void setReadAckTimeStampStat(final Clock time, final String bandanaKey) {
        // Both checks throw NullPointerException with these messages before anything is written.
        Objects.requireNonNull(time, "Time cannot be null");
        Objects.requireNonNull(bandanaKey, "Bandana Key cannot be null");
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, time.millis());
    }

    private <T> Optional<T> getReaAckTimeStampStat(final String bandanaKey) {
        Object bandanaEntry = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        // The cast is unchecked and erased, so it converts nothing here; an absent key yields an
        // empty Optional.
        return Optional.ofNullable((T) bandanaEntry);
    }

    /**
     * Runs the action only when the filter accepts the stat name, which dispatches each name to
     * its builder.
     */
    private void when(String stat, Predicate<String> filter, Runnable action) {
        if (filter.test(stat)) {
            action.run();
        }
    }

}
