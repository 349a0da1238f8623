package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * A user in migrated activity: the server user key and, once mapped, the cloud account id.
 */
@Data
public class Actor {
    private String serverId;
    private String accountId;
    private String displayName;
}
