/*
 * Finds the most recent migration analytics event of a given type by running a native SQL query
 * that reads only the newest eventTimestamp for that type. The public method first checks that the
 * table exists, then hands off to the private query helper. The helper wraps the timestamp and
 * type in a record. Both methods return null when nothing is found.
 */
package com.brineren.confluence.cloud.migration.accessor.events;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.core.util.PairType;
import com.brineren.confluence.cloud.migration.accessor.DefaultCloudMigrationAccessor;
import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.math.BigInteger;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

public class DefaultMigrationAnalyticsEventAccessor extends DefaultCloudMigrationAccessor
        implements MigrationAnalyticsEventAccessor {

    public DefaultMigrationAnalyticsEventAccessor(final EntityManagerProvider entityManagerProvider) {
        super(entityManagerProvider);
    }

    @Override
    public AnalyticsEventRecord getLatestMigEventByEventType(String eventType) {
        // Make sure the table exists before querying it
        if (isEntityAvailable("MIG_ANALYTICS_EVENT")) {

            return fetchMigrationAnalyticsEvents(eventType);
        }

        // Callers get null both when the table is missing and when no event of that type exists.
        return null;
    }

    private AnalyticsEventRecord fetchMigrationAnalyticsEvents(final String eventType) {
        AnalyticsEventRecord analyticsEventRecord = null;

        // Sorting by eventTimestamp descending with a limit of one makes the single row the latest
        // timestamp.
        SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(
                DataBaseNameUtil.getDatabaseName(this.entityManagerProvider), UnaryOperator.identity())
                        .addTable("MIG_ANALYTICS_EVENT").addField("eventTimestamp")
                        .withFilter(new PairType("eventType", eventType)).addLimit(1).addOrder("eventTimestamp")
                        .addSort("DESC").build();
        String selectQuery = sqlQueryBuilder.selectQuery();

        Query query = this.entityManagerProvider.getEntityManager().createNativeQuery(selectQuery);
        // With one selected column, each row comes back as a single scalar rather than an array.
        List<BigInteger> result = query.getResultList();

        if (result != null && !result.isEmpty()) {
            // The timestamp arrives as a BigInteger and is narrowed to long for the record.
            analyticsEventRecord = new AnalyticsEventRecord(
                    result.get(0).longValue(), eventType);
        }

        return analyticsEventRecord;
    }
}
