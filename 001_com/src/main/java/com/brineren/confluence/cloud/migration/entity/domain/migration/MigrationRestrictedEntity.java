package com.brineren.confluence.cloud.migration.entity.domain.migration;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Content with view restrictions, listed for the migration support files: server id, cloud id and space.
 */
@Data
@AllArgsConstructor
public class MigrationRestrictedEntity {
    private long contentServerId;
    private String contentCloudId;
    private String spaceKey;
}
