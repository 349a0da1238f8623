/*
 * Contract for reading the latest recorded analytics event of a given type.
 */
package com.brineren.confluence.cloud.migration.accessor.events;

import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;

public interface MigrationAnalyticsEventAccessor {
    AnalyticsEventRecord getLatestMigEventByEventType(String eventType);
}
