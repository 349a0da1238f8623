package com.brineren.confluence.cloud.migration.entity.domain.migration.metadata;

import lombok.Data;

/**
 * One metadata value as migrated.
 */
@Data
public class MetadataMigration {
    private String name;
    private String value;
    private String type;
}
