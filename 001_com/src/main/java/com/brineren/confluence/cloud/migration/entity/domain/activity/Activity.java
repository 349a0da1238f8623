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
    private Action action;
}
