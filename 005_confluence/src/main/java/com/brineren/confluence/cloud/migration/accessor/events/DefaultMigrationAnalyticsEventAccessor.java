/*
 * Finds the latest timestamp recorded for an event type in the MIG_ANALYTICS_EVENT table and wraps
 * it in an AnalyticsEventRecord. The public method first confirms that the table exists through
 * the inherited check. It then asks the builder for eventTimestamp filtered by eventType, ordered
 * by eventTimestamp with sort DESC and a limit of 1. Null comes back when the table or a matching
 * row is missing.
 */
package com.brineren.confluence.cloud.migration.accessor.events;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.core.util.PairType;
import com.brineren.confluence.cloud.migration.accessor.DefaultCloudMigrationAccessor;
import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

public class DefaultMigrationAnalyticsEventAccessor extends DefaultCloudMigrationAccessor implements MigrationAnalyticsEventAccessor {

    public DefaultMigrationAnalyticsEventAccessor(EntityManagerProvider entityManagerProvider) {
        super(entityManagerProvider);
    }

    @Override
    public AnalyticsEventRecord getLatestMigEventByEventType(String eventType) {
        if (isEntityAvailable("MIG_ANALYTICS_EVENT")) {
            return fetchMigrationAnalyticsEvents(eventType);
        }
        return null;
    }

    private AnalyticsEventRecord fetchMigrationAnalyticsEvents(String eventType) {
        AnalyticsEventRecord analyticsEventRecord = null;
        
        String databaseEngine = DataBaseNameUtil.getDatabaseName(entityManagerProvider);
        SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(databaseEngine, UnaryOperator.identity())
                .addTable("MIG_ANALYTICS_EVENT")
                .addField("eventTimestamp")
                .withFilter(new PairType("eventType", eventType))
                .addLimit(1)
                .addOrder("eventTimestamp")
                .addSort("DESC")
                .build();

        String selectQuery = sqlQueryBuilder.selectQuery();

        final Query query = entityManagerProvider.getEntityManager().createNativeQuery(selectQuery);
        // Elements are taken as Number and converted with longValue, so whatever numeric type the
        // driver returns for the column yields a long timestamp.
        final List<Number> result = query.getResultList();
        if (result != null && !result.isEmpty()) {
            analyticsEventRecord = new AnalyticsEventRecord(result.get(0).longValue(), eventType);
        }

        return analyticsEventRecord;
    }


}
