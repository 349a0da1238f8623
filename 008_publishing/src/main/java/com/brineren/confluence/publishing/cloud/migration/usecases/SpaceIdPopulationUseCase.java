/*
 * Rewrites a publishing space entity's server space ids to cloud ids using a server-to-cloud id
 * map.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpaceEntity;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CloudPopulationData;

import java.util.Map;

public class SpaceIdPopulationUseCase implements CloudPopulationData {

    @Override
    public PublishingSpaceEntity populateCloudData(PublishingSpaceEntity spaceEntity,
            Map<String, String> spaceMapping) {
        String spaceServerId = spaceEntity.getSpaceId();
        String linkedSpaceServerId = spaceEntity.getLinkedSpaceId();

        // Ids absent from the map are left unchanged. The passed entity is mutated and returned as
        // the same instance. Example: spaceId "101" with mapping {"101": "abc"} becomes "abc".
        if (spaceMapping.containsKey(spaceServerId)) {
            spaceEntity.setSpaceId(spaceMapping.get(spaceServerId));
        }

        if (spaceMapping.containsKey(linkedSpaceServerId)) {
            spaceEntity.setLinkedSpaceId(spaceMapping.get(linkedSpaceServerId));
        }

        return spaceEntity;
    }
}
