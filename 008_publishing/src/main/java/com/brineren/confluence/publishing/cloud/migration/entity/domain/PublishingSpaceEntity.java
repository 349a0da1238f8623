package com.brineren.confluence.publishing.cloud.migration.entity.domain;

import java.util.List;

import lombok.Data;

/**
 * One space of the migration data: its id, the id of its linked space, whether it is the source or the target of
 * the link, its key, the settings (source spaces only) and its pages.
 */
@Data
public class PublishingSpaceEntity {

    private String spaceId;

    private String linkedSpaceId;

    private String spaceType;

    private String spaceKey;

    private PublishingSpaceSettings settings;

    private List<PublishingSpacePageEntity> pages;
}
