package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingMigration;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;

import java.util.List;

public interface GenerateCloudMigration {

    /**
     * Given a list of publishing spaces to synchronize, the method
     * generates an entity containing all the necessary data to
     * store in the cloud application.
     *
     * @param syncData Data relating to the spaces that participate in the migration.
     * @return The entity data.
     */
    PublishingMigration generateMigrationData(AppCloudMigrationGateway gateway, List<PublishingSpaceSyncData> syncData, String transferId);

    /**
     * Variant that takes only the sync data, with no gateway or transfer ID, so it can be used
     * outside a running cloud migration.
     */
    PublishingMigration generateMigrationDebugData(List<PublishingSpaceSyncData> syncData);
}
