package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;

import java.util.List;

/**
 * The listener calls this once per page of up to 50 space containers and skips a page whose result
 * is null.
 */
public interface GeneratePublishingMigrationData {
    /**
     * Given a list of space keys, the method generates the publishing
     * sync data for those spaces.
     *
     * @param spaceKeys The list of space keys involved in the migration.
     * @return A list containing the relevant publishing sync data.
     */
    List<PublishingSpaceSyncData> generatePublishingSyncDataForSpaces(List<String> spaceKeys) throws Exception;

}
