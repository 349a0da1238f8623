/*
 * Builds a fresh PublishingSpaceConfiguration for a space by reading each publishing flag from the
 * injected configuration manager and copying the boolean into the matching public field. Most
 * flags come from isOption with a PublishingOption constant, and three come from dedicated manager
 * methods. No state is kept between calls, so each call returns a new object holding whatever the
 * manager reports at that moment.
 */
package com.brineren.confluence.publishing.space.configuration.populator;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.space.configuration.populator.contracts.PublishingSpaceConfigurationDataPopulator;

/**
 * Populator used where the service needs the full set of option flags for one source space; its
 * generic type is fixed to PublishingSpaceConfiguration.
 */
public class PublishSpaceDataPopulator implements PublishingSpaceConfigurationDataPopulator<PublishingSpaceConfiguration> {

    /**
     * Sole source of every flag value; all reads go through it.
     */
    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    public PublishSpaceDataPopulator(InternalPublishingConfigurationManager publishingConfigurationManager) {
        this.publishingConfigurationManager = publishingConfigurationManager;
    }

    /**
     * Reads every flag on each call with no caching, so repeated calls for the same space query
     * the manager again.
     */
    @Override
    public PublishingSpaceConfiguration populateConfigurationData(Space space) {

        PublishingSpaceConfiguration publishingSpaceConfiguration = new PublishingSpaceConfiguration();

        // Field names do not always mirror option names, so check the pairing here when adding a
        // flag: for example, copyPagesOpt reads PUBLISHPAGES and deleteTargetPagesOpt reads
        // DELETEINDESTINATION.
        publishingSpaceConfiguration.copyPropertiesOpt = publishingConfigurationManager.isOption(space, PublishingOption.COPYPROPERTIES);
        publishingSpaceConfiguration.copyVersionUpdateCommentsOpt = publishingConfigurationManager.isOption(space, PublishingOption.COPYVERSIONCOMMENTS);
        publishingSpaceConfiguration.copyScaffoldDataOpt = publishingConfigurationManager.isOption(space, PublishingOption.COPYSCAFFOLDDATA);
        publishingSpaceConfiguration.copyLabelsOpt = publishingConfigurationManager.isOption(space, PublishingOption.COPYLABELS);
        publishingSpaceConfiguration.copyPagesOpt = publishingConfigurationManager.isOption(space, PublishingOption.PUBLISHPAGES);
        publishingSpaceConfiguration.copyBlogPostsOpt = publishingConfigurationManager.isOption(space, PublishingOption.PUBLISHBLOGPOSTS);
        publishingSpaceConfiguration.copyPageRestrictionsOpt = publishingConfigurationManager.isOption(space, PublishingOption.COPY_RESTRICTIONS);
        publishingSpaceConfiguration.deleteTargetPagesOpt = publishingConfigurationManager.isOption(space, PublishingOption.DELETEINDESTINATION);
        publishingSpaceConfiguration.ignoreManifestOpt = publishingConfigurationManager.isOption(space, PublishingOption.IGNORE_MANIFEST);
        publishingSpaceConfiguration.ignoreTopLevelOpt = publishingConfigurationManager.isOption(space, PublishingOption.IGNORE_TOPLEVELPAGES);
        publishingSpaceConfiguration.overrideContentOpt = publishingConfigurationManager.isOption(space, PublishingOption.OVERRIDE_CONTENT);
        publishingSpaceConfiguration.ignoreSyncLabelOpt = publishingConfigurationManager.isOption(space, PublishingOption.SYNC_LABEL_IGNORE);
        // Child-page inclusion is driven by the sync-label cascade mode option, not by an option
        // named after child pages.
        publishingSpaceConfiguration.includeChildPagesOpt = publishingConfigurationManager.isOption(space, PublishingOption.SYNC_LABEL_CASCADE_MODE_ENABLED);
        publishingSpaceConfiguration.copyBlogIgnoreSyncLabelOpt = publishingConfigurationManager.isOption(space, PublishingOption.SYNC_LABEL_IGNORE_ON_BLOGPOSTS);
        publishingSpaceConfiguration.removeSourceSyncLabelOpt = publishingConfigurationManager.isOption(space, PublishingOption.DELETE_SYNC_LABL_ON_SOURCE);
        publishingSpaceConfiguration.replaceLabelsExactlyOpt = publishingConfigurationManager.isOption(space, PublishingOption.EXACT_LABEL_SYNC);
        publishingSpaceConfiguration.copyWorkflowsFinalStateVersionOpt = publishingConfigurationManager.isOption(space, PublishingOption.PUBLISH_AWP_FINAL_STATE);

        // This field ends in Option rather than Opt, so code that reads it by name must use that
        // spelling.
        publishingSpaceConfiguration.replaceModDateWithPubDateOption = publishingConfigurationManager.isOption(space, PublishingOption.USE_PUBLISHING_DATE);
        publishingSpaceConfiguration.onlySyncPagesWithNoSyncLabelOpt = publishingConfigurationManager.isOption(space, PublishingOption.EXCLUSIVE_SYNC_LABEL);
        // These three settings are not PublishingOption values; each has its own query method on
        // the manager.
        publishingSpaceConfiguration.singlePagePublishingOpt = publishingConfigurationManager.isSinglePagePublishing(space);
        publishingSpaceConfiguration.draftWatermarkOpt = publishingConfigurationManager.isDraftWatermark(space);
        publishingSpaceConfiguration.displayStatusLozengeOpt = publishingConfigurationManager.isDisplayPublishingLozenge(space);

        return publishingSpaceConfiguration;
    }
}
