/*
 * Holds one on-prem content item's id, restriction flag, space key and its set of activities.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class MigrationEntity {
    /**
     * On-prem entity id
     */
    private String contentId;

    /**
     * Content is restricted
     */
    private boolean isRestricted;

    /**
     * Space key of the entity.
     */
    private String spaceKey;

    private Set<Activity> activities;

    public MigrationEntity() {
        this.activities = new HashSet<Activity>();
    }
}
