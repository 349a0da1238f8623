package com.brineren.confluence.cloud.migration.entity.events;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The latest migration analytics event of a type, as stored by the migration assistant.
 */
@Data
@AllArgsConstructor
public class AnalyticsEventRecord {
    private long eventTimestamp;
    private String eventType;
}
