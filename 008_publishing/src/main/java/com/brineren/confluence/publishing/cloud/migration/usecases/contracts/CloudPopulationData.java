/*
 * Declares how a publishing space entity is filled in from a map of cloud mappings, returning an
 * entity.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpaceEntity;

import java.util.Map;

public interface CloudPopulationData {

    PublishingSpaceEntity populateCloudData(PublishingSpaceEntity entity, Map<String,String> cloudMappings);

}
