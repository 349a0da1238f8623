package com.brineren.confluence.cloud.migration.usecases.repository.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A stored metadata content property: the content id, the property key and its text value.
 */
@Data
@AllArgsConstructor
public class MetadataRecord {
    private Long contentId;
    private String key;
    private String value;
}
