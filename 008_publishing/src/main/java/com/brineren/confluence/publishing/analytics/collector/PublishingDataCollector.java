/*
 * Reports publishing statistics: three last-used timestamps kept in global Bandana storage and a
 * count of spaces that have a publishing destination configured. setTimeStampStat writes the
 * current epoch milliseconds under a stat key, and getAnalyticsFields later reads those keys back
 * into StatField values. Each field's value is read when the field is built, so its supplier keeps
 * returning that snapshot. The linked-space count comes from a direct SQL query run through a
 * transactional executor.
 */
package com.brineren.confluence.publishing.analytics.collector;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.publishing.analytics.AnalyticsDataCollector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingDataCollector implements AnalyticsDataCollector {

    private static final Logger log = LoggerFactory.getLogger(PublishingDataCollector.class);

    public static final String LATEST_SPACE_PUBLISHED = "latestSpacePublished";
    public static final String LATEST_SPACE_COPIED = "latestSpaceCopied";
    public static final String LATEST_PAGE_PUBLISHED = "latestPagePublished";
    public static final String LINKED_SPACES = "linkedSpaces";

    private final BandanaManager bandanaManager;
    private final EntityManagerProvider entityManagerProvider;
    private final TransactionalExecutorFactory transactionalExecutorFactory;

    /**
     * Holds the four stat names returned when a caller gives no filter, in the order their fields
     * are emitted.
     */
    private final List<String> allStats;

    public PublishingDataCollector(final BandanaManager bandanaManager,
                                   final EntityManagerProvider entityManagerProvider,
                                   final TransactionalExecutorFactory transactionalExecutorFactory) {
        this.bandanaManager = bandanaManager;
        this.entityManagerProvider = entityManagerProvider;
        this.transactionalExecutorFactory = transactionalExecutorFactory;

        this.allStats = Arrays.asList(LATEST_SPACE_PUBLISHED, LATEST_SPACE_COPIED, LATEST_PAGE_PUBLISHED, LINKED_SPACES);
    }

    private StatField obtainLastTimeSpacePublishWasInvoked() {
        Optional<Long> latestTimestamp = this.getTimeStampStat(LATEST_SPACE_PUBLISHED);
        // A key that was never written yields 0, so consumers see 0 rather than a missing value.
        return new StatField(LATEST_SPACE_PUBLISHED, () -> latestTimestamp.orElse(0L));
    }

    private StatField obtainLastTimeCopySpaceWasInvoked() {
        Optional<Long> latestTimestamp = this.getTimeStampStat(LATEST_SPACE_COPIED);
        return new StatField(LATEST_SPACE_COPIED, () -> latestTimestamp.orElse(0L));
    }

    private StatField obtainLastTimeIndividualPageHasBeenPublishInUi() {
        Optional<Long> latestTimestamp = this.getTimeStampStat(LATEST_PAGE_PUBLISHED);
        return new StatField(LATEST_PAGE_PUBLISHED, () -> latestTimestamp.orElse(0L));
    }

    private StatField obtainNumberOfLinkedSpaces() {
        // Runs the count once per call inside a transaction from the factory, and the result is
        // fixed in the returned field.
        int size = transactionalExecutorFactory.create().execute(conn -> this.countLinkedSpaces(conn));
        return new StatField(LINKED_SPACES, () -> size);

    }

    private int countLinkedSpaces(Connection conn) {
        if(null != conn) {
            // Counts BANDANA rows for the publishing destination key whose value is not the
            // literal <null/>, so cleared destinations are not counted.
            try( PreparedStatement s = conn.prepareStatement("SELECT COUNT(BANDANAKEY) as size from BANDANA " + "where bandanakey = ? and BANDANAVALUE <> ?")){
                s.setString(1, "com.brineren.space-config.publishing.destination");
                s.setString(2, "<null/>");

                try(ResultSet resultSet = s.executeQuery()) {
                    if (resultSet.next()) {
                        return resultSet.getInt("size");
                    }
                }
            }
            catch (SQLException e) {
                log.warn("Could not count the number of linked spaces", e);
            }
        }
        // Returns 0 when there is no connection, when the query fails (logged as a warning) or
        // when no row comes back.
        return 0;
    }

    @Override
    public List<StatField> getAnalyticsFields(List<String> filterNames) {
        List<StatField> fields = new ArrayList<>();

        // A null or empty filter selects all four stats.
        if (filterNames == null || filterNames.isEmpty()) {
            filterNames = allStats;
        }

        // Each name is tested against every stat, so unknown names add nothing and repeats add
        // repeats: [latestSpaceCopied, foo, latestSpaceCopied] yields two latestSpaceCopied
        // fields.
        for(String name : filterNames) {
            when(name, statName -> LATEST_SPACE_PUBLISHED.equals(statName), () -> fields.add(obtainLastTimeSpacePublishWasInvoked()));
            when(name, statName -> LATEST_SPACE_COPIED.equals(statName), () -> fields.add(obtainLastTimeCopySpaceWasInvoked()));
            when(name, statName -> LATEST_PAGE_PUBLISHED.equals(statName), () -> fields.add(obtainLastTimeIndividualPageHasBeenPublishInUi()));
            when(name, statName -> LINKED_SPACES.equals(statName), () -> fields.add(obtainNumberOfLinkedSpaces()));
        }

        return fields;
    }

    @Override
    public void setTimeStampStat(Clock time, String key) {
        Objects.requireNonNull(time, "Time cannot be null");
        Objects.requireNonNull(key, "Bandana Key cannot be null");
        // Stores time.millis() in the global context, so a fixed Clock gives a predictable
        // timestamp, and a later call overwrites the earlier value.
        this.bandanaManager.setValue(new ConfluenceBandanaContext(), key, time.millis());
    }

    @SuppressWarnings("unchecked")
    private <T> Optional<T> getTimeStampStat(String bandanaKey) {
        // The cast is unchecked, so the stored object is assumed to be the Long written by
        // setTimeStampStat.
        Object bandanaEntry = this.bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        return Optional.ofNullable((T) bandanaEntry);
    }
}
