/*
 * Carries a migration payload (version, entity list, item count and peer SEN) with a label that
 * both Jackson libraries skip.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Migration {
    public String version;
    public final List<MigrationEntity> migrationEntities;
    public int totalNumberOfMigrationItems;
    public String migrationPeerSEN;
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public String label;

    public Migration() {
        // The default list is synchronized, so entities can be appended from several threads.
        this.migrationEntities = Collections.synchronizedList(new ArrayList<>());
    }

    public Migration(List<MigrationEntity> migrationEntities) {
        // Keeps the given list itself, with whatever thread safety it has.
        this.migrationEntities = migrationEntities;
    }
}
