/*
 * Carries the activity report rows of one page or blog post for migration, with its server id and
 * type string; equals and hashCode also compare the MigrationEntity fields.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.csvactivity;

import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The activity report rows of one page or blog post.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CsvActivityMigrationEntity extends MigrationEntity {
    private List<CsvActivity> csvActivities;
    private String serverId;
    private String type;

    /**
     * Stores the given list itself in the same field that setCsvActivities sets.
     */
    public void setActivities(List<CsvActivity> activities) {
        this.csvActivities = activities;
    }
}
