/*
 * Carries the state history of one page or blog post for migration, with its server id and type;
 * equals and hashCode also compare the MigrationEntity fields.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.pageactivity;

import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.StateHistory;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The state history of one page or blog post.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PageActivityMigrationEntity extends MigrationEntity {

    /**
     * Names the two content kinds, while the type field below is a plain String.
     */
    public enum Type {
        PAGE, BLOGPOST
    }

    /**
     * A Set, so entries that StateHistory's equals finds equal are kept once.
     */
    private Set<StateHistory> stateHistory;
    private String serverId;
    private String type;
}
