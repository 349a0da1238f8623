package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;
import lombok.Setter;

/**
 * Equality and hash are generated from every field, and MigrationEntity stores activities in a
 * HashSet.
 */
@Data
@Setter
public class Activity {
    /**
     * Server target where this activity originated from.
     */
    private Target serverTarget;

    /**
     * Cloud target mapped from the server target.
     */
    private Target cloudTarget;

    /**
     * Activity timestamp.
     */
    private long moment;

    /**
     *   Action performed in this activity.
     */
    private String action;

    /**
     * Name of the state or approval the activity belongs to, and the comment given with it.
     */
    private String name;

    private String comment;

    /**
     * Activity timestamp as the cloud expects it, and the content version it applies to.
     */
    private long timestamp;

    private int contentVersion;
}
