/*
 * Checks that every space selected for migration has its publishing counterpart in the same
 * selection, and builds the sync data for each. Each key is resolved to a space and classified
 * through the publishing configuration manager: a space with a public space is handled as a
 * source, a space with only a source space as a target. The matching source or target data comes
 * from the injected GeneratePublishingSpaceSyncData. Any rule violation throws at once, so callers
 * get either the full list or an exception, never a partial result.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.GeneratePublishingMigrationData;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.GeneratePublishingSpaceSyncData;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;

import java.util.ArrayList;
import java.util.List;

public class GeneratePublishingMigrationDataUseCase implements GeneratePublishingMigrationData {
    private final InternalPublishingConfigurationManager internalPublishingConfigurationManager;
    private final GeneratePublishingSpaceSyncData generatePublishingSpaceSyncData;
    private final SpaceManager spaceManager;

    public GeneratePublishingMigrationDataUseCase(
            GeneratePublishingSpaceSyncData generatePublishingSpaceSyncData,
            InternalPublishingConfigurationManager internalPublishingConfigurationManager,
            SpaceManager spaceManager) {
        this.generatePublishingSpaceSyncData = generatePublishingSpaceSyncData;
        this.internalPublishingConfigurationManager = internalPublishingConfigurationManager;
        this.spaceManager = spaceManager;
    }

    /**
     * Result entries follow the order of spaceKeysList, one per space that takes part in
     * publishing. Spaces that don't resolve, and spaces with neither a public nor a source space,
     * add nothing. Example: for [A, B] where A publishes to B, A yields source data, and B (no
     * public space, source A listed) yields target data, giving two entries.
     */
    @Override
    public List<PublishingSpaceSyncData> generatePublishingSyncDataForSpaces(List<String> spaceKeysList)
            throws Exception {
        List<PublishingSpaceSyncData> publishingSpacesData = new ArrayList<>();

        for (String currentSpace : spaceKeysList) {

            // An unknown key returns no space and is silently skipped rather than reported.
            Space space = spaceManager.getSpace(currentSpace);
            if (space != null) {
                Space target = internalPublishingConfigurationManager.getPublicSpace(space);
                if (target != null) {
                    // A source space may only migrate together with its published space, so the
                    // target's key must also be in the list.
                    if (spaceKeysList.contains(target.getKey())) {
                        Space source = internalPublishingConfigurationManager.getSourceSpace(space);
                        // A space that has a public space and also a source space would be both
                        // origin and destination in a chain, which this migration rejects.
                        if (source == null) {
                            publishingSpacesData.add(generatePublishingSpaceSyncData.generateSourceSpaceSyncData(space));
                        } else {
                            throw new Exception("The space " + currentSpace
                                    + " cannot be both origin and destination at the same time, it is not supported.");
                        }
                    } else {
                        throw new Exception("The target space " + target.getKey() + ", whose source space is "
                                + space.getKey() + ", is not included in the list of spaces to migrate.");
                    }
                } else {
                    // Only reached when the space publishes nowhere, so a non-null source here
                    // marks it as a pure target.
                    Space source = internalPublishingConfigurationManager.getSourceSpace(space);
                    if (source != null) {
                        if (spaceKeysList.contains(source.getKey())) {
                            publishingSpacesData
                                    .add(generatePublishingSpaceSyncData.generateTargetSpaceSyncData(space));
                        } else {
                            throw new Exception("The source space " + source.getKey() + ", whose target space is "
                                    + space.getKey() + ", is not included in the list of spaces to migrate.");
                        }
                    }
                }
            }
        }

        return publishingSpacesData;
    }
}
