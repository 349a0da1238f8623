/*
 * Builds the analytics event model from a stored record: the stored type string is converted
 * through CloudMigEvent.fromString and the timestamp is copied unchanged.
 */
package com.brineren.confluence.cloud.migration.mapper.events;

import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;

/**
 * Turns a stored migration analytics event into the model.
 */
public final class MigrationAnalyticsEventMapper {

    private MigrationAnalyticsEventMapper() {
    }

    public static MigrationAnalyticsEvent fromRecordToModel(AnalyticsEventRecord record) {
        MigrationAnalyticsEvent event = new MigrationAnalyticsEvent();
        // The record keeps the event type as a String, so it must become a CloudMigEvent constant
        // here.
        event.setEventType(MigrationAnalyticsEvent.CloudMigEvent.fromString(record.getEventType()));
        event.setEventTimestamp(record.getEventTimestamp());
        return event;
    }
}
