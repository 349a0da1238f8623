/*
 * Carries the metadata values of one page or blog post for migration, with its server id and type
 * string; equals and hashCode also compare the inherited MigrationEntity fields.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration.metadata;

import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The metadata values of one page or blog post.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MetadataMigrationEntity extends MigrationEntity {
    private List<MetadataMigration> metadata;
    private String serverId;
    private String type;
}
