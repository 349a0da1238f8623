package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * The content an activity refers to: its id (server or cloud) and version.
 */
@Data
public class Target {
    private String targetId;
    private int targetVersion;
}
