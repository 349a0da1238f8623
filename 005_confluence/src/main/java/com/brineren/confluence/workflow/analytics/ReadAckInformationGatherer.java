/*
 * Supplies the read-acknowledgement part of the analytics stats as StatField entries, and records
 * when read-ack actions last happened. The four counts are deferred: each field holds a supplier
 * that queries ReadAckSearchService only when it is invoked. The five timestamps live in Bandana
 * under the context built with no arguments. setReadAckTimeStampStat writes the clock's millis
 * under a key. getAnalyticsFields reads each key back and wraps it, reporting 0 when nothing has
 * been stored yet.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.readack.service.ReadAckSearchService;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ReadAckInformationGatherer {

    public static final String STAT_READ_ACK_MACRO_TOTAL = "readAckMacroTotal";
    public static final String STAT_READ_ACK_PAGES_TOTAL = "activeReadAcks";

    /**
     * Each LATEST_ key is both the Bandana storage key and the reported stat name. Renaming one
     * changes where the value is stored and what the output field is called, and values stored
     * under the old key stop being found.
     */
    public static final String LATEST_READ_CONFIRMATION = "latestReadConfirmation";
    public static final String LATEST_READERS_MODIFIED = "latestReadersModified";
    public static final String LATEST_DUE_DATE_MODIFIED = "latestDueDateModified";
    public static final String LATEST_NEW_REQUEST_SEND = "latestNewReadAckRequestSent";
    public static final String LATEST_SUPPRESS_READ_ACK_UNTICKED = "latestSuppressReadAckUnticked";

    public static final String STAT_READ_ACK_PAGE_STANDALONE_TOTAL = "standloneReadAckPages";
    public static final String STAT_READ_ACK_SPACE_STANDALONE_TOTAL = "standloneReadAckSpaces";

    private final ReadAckSearchService readAckSearchService;

    private final BandanaManager bandanaManager;

    public ReadAckInformationGatherer(ReadAckSearchService readAckSearchService, BandanaManager bandanaManager) {
        this.readAckSearchService = readAckSearchService;
        this.bandanaManager = bandanaManager;
    }

    private StatField obtainCurrentWorkflowsWithReadAck() {
        return new StatField(STAT_READ_ACK_MACRO_TOTAL, () -> readAckSearchService.getNumberOfWorkflowsWithReadAck());
    }

    private StatField obtainNumberOfPagesWithReadAck() {
        return new StatField(STAT_READ_ACK_PAGES_TOTAL, () -> readAckSearchService.getNumberOfPagesWithReadAck());
    }

    private StatField obtainCurrentStandaloneReadAckPages() {
        return new StatField(STAT_READ_ACK_PAGE_STANDALONE_TOTAL, () -> readAckSearchService.getNumberOfPagesWithStandaloneReadAck());
    }

    private StatField obtainCurrentStandaloneReadAckSpaces() {
        return new StatField(STAT_READ_ACK_SPACE_STANDALONE_TOTAL, () -> readAckSearchService.getSpacesWithStandaloneReadAck());
    }

    /**
     * Builds a fresh list on every call: the four counts, then the five timestamps. The Bandana
     * lookups for the timestamps happen during this call, while the counts are queried only later,
     * when their suppliers run.
     */
    public List<StatField> getAnalyticsFields() {
        List<StatField> fields = new ArrayList<>();

        fields.add(obtainCurrentWorkflowsWithReadAck());
        fields.add(obtainNumberOfPagesWithReadAck());
        fields.add(obtainCurrentStandaloneReadAckPages());
        fields.add(obtainCurrentStandaloneReadAckSpaces());

        fields.add(obtainLatestTimestampAsStatField(LATEST_READ_CONFIRMATION));
        fields.add(obtainLatestTimestampAsStatField(LATEST_READERS_MODIFIED));
        fields.add(obtainLatestTimestampAsStatField(LATEST_DUE_DATE_MODIFIED));
        fields.add(obtainLatestTimestampAsStatField(LATEST_NEW_REQUEST_SEND));
        fields.add(obtainLatestTimestampAsStatField(LATEST_SUPPRESS_READ_ACK_UNTICKED));
        return fields;
    }

    /**
     * Stores epoch milliseconds from the given clock, so a fixed Clock gives a predictable value.
     * A null argument throws NullPointerException before anything is written. A later call with
     * the same key overwrites the earlier value.
     */
    public void setReadAckTimeStampStat(Clock time, String bandanaKey) {
        Objects.requireNonNull(time, "Time cannot be null");
        Objects.requireNonNull(bandanaKey, "Bandana Key cannot be null");
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, time.millis());

    }

    @SuppressWarnings("unchecked")
    private <T> Optional<T> getReadAckTimeStampStat(String bandanaKey) {
        Object bandanaEntry = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        return Optional.ofNullable((T) bandanaEntry);
    }

    private StatField obtainLatestTimestampAsStatField(String key) {
        // The read happens here, not inside the supplier, so the field reports the value stored
        // when getAnalyticsFields ran, and an absent key yields 0. The unchecked cast matches the
        // Long that setReadAckTimeStampStat writes.
        Optional<Long> latestTimestamp = getReadAckTimeStampStat(key);
        return new StatField(key, () -> latestTimestamp.orElse(0L));
    }
}
