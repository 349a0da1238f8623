/*
 * Builds publishing sync data from a Confluence Space, separately for the source and target sides;
 * both methods may throw checked exceptions.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;

public interface GeneratePublishingSpaceSyncData {
    PublishingSpaceSyncData generateSourceSpaceSyncData(Space space) throws Exception;
    PublishingSpaceSyncData generateTargetSpaceSyncData(Space space) throws Exception;
}
