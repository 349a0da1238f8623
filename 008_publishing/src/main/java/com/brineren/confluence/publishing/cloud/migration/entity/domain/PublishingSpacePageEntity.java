/*
 * Lombok @Data adds accessors, equals, hashCode and toString. Unset wrapper fields stay null,
 * while pageRestrictionsPresent defaults to false.
 */
package com.brineren.confluence.publishing.cloud.migration.entity.domain;

import lombok.Data;

@Data
public class PublishingSpacePageEntity {

    private String pageId;

    private String linkedPageId;

    private Long publishingTimestamp;

    private String publishingState;

    private Integer lastTargetSyncVersion;

    private Integer lastSourceSyncVersion;

    private boolean pageRestrictionsPresent;
}
