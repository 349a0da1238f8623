/*
 * Runs the publishing pre-flight checks over a selection of space keys. The first check flags
 * publishing options that cloud migration does not support. The second finds source or target
 * spaces whose counterpart was left out of the selection. The third gathers direct and inherited
 * content restrictions inside a read-only transaction. The counterpart map and restriction list
 * are the inputs that the CSV generators turn into reports.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.publishing.content.accessor.ContentRestrictionRecordAccessor;
import com.brineren.confluence.publishing.content.entity.ContentRestrictionRecord;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.utils.ReadWriteTransactionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ValidatePreFlightCheckUseCase implements ValidatePreFlightCheck {
    private final ContentRestrictionRecordAccessor contentRestrictionRecordAccessor;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final SpaceManager spaceManager;
    private final InternalPublishingConfigurationManager publishingConfigurationManager;
    /**
     * Each value is the setting that counts as unsupported, not whether the option is unsupported.
     * COPYPROPERTIES fails when true, while DELETEINDESTINATION fails when false. Options not
     * listed here are never flagged.
     */
    private static final Map<PublishingOption, Boolean> UNSUPPORTED_OPTIONS =
            Map.ofEntries(
                Map.entry(PublishingOption.COPYPROPERTIES, true),
                Map.entry(PublishingOption.PUBLISHBLOGPOSTS, true),
                Map.entry(PublishingOption.DELETEINDESTINATION, false),
                Map.entry(PublishingOption.COPYSCAFFOLDDATA, true),
                Map.entry(PublishingOption.IGNORE_MANIFEST, true),
                Map.entry(PublishingOption.IGNORE_TOPLEVELPAGES, true),
                Map.entry(PublishingOption.IGNORE_PARENT_AND_POSITION, true),
                Map.entry(PublishingOption.EXACT_LABEL_SYNC, false),
                Map.entry(PublishingOption.PUBLISH_AWP_FINAL_STATE, true),
                Map.entry(PublishingOption.COPY_RESTRICTIONS, true),
                Map.entry(PublishingOption.SYNC_LABEL_IGNORE, false)
            );
    public ValidatePreFlightCheckUseCase(
        SpaceManager spaceManager,
        InternalPublishingConfigurationManager publishingConfigurationManager,
        ReadWriteTransactionService readWriteTransactionService,
        ContentRestrictionRecordAccessor contentRestrictionRecordAccessor
    ) {
        this .spaceManager = spaceManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.readWriteTransactionService = readWriteTransactionService;
        this.contentRestrictionRecordAccessor = contentRestrictionRecordAccessor;
    }

    /**
     * Returns true on the first unsupported match found. Only source spaces, those with a public
     * space key, have their options checked.
     */
    @Override
    public boolean hasUnsupportedSettings(final List<String> spaceKeys) {
        for (String spaceKey: spaceKeys) {
            Space space = spaceManager.getSpace(spaceKey);
            if (publishingConfigurationManager.getPublicSpaceKey(space)!= null) {
                Map<PublishingOption, Boolean> publishingOptions = publishingConfigurationManager.getSpacePublishingOptions(space);
                for (PublishingOption option : publishingOptions.keySet()) {
                    // Example: a source space with EXACT_LABEL_SYNC=false matches the table value
                    // and returns true. With EXACT_LABEL_SYNC=true, that option is passed over.
                    Boolean unsupportedOptionValue = UNSUPPORTED_OPTIONS.get(option);
                    if (Objects.nonNull(unsupportedOptionValue)) {
                        Boolean value = publishingOptions.get(option);
                        if (value.equals(unsupportedOptionValue)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    @Override
    public Map<Space, ImmutablePair<Space, String>> checkPendingCounterparts(final List<String> spaceKeys) {
        Map<Space, ImmutablePair<Space, String>> counterparts = new HashMap<>();
        for (String currentSpace : spaceKeys) {
            Space space = spaceManager.getSpace(currentSpace);
            Space target = publishingConfigurationManager.getPublicSpace(space);
            if (target != null) {
                if (!spaceKeys.contains(target.getKey())) {
                    // A space that publishes somewhere is treated only as a source, so its own
                    // source space is not examined. If several selected spaces share one missing
                    // counterpart, the later one in the list replaces the earlier entry.
                    counterparts.put(target, new ImmutablePair(space, "source"));
                }
            } else {
                Space source = publishingConfigurationManager.getSourceSpace(space);
                if (source != null && !spaceKeys.contains(source.getKey())) {
                    counterparts.put(source, new ImmutablePair(space, "target"));
                }
            }
        }
        return counterparts;
    }

    @Override
    public List<ContentRestrictionRecord> getContentWithRestrictions(final List<String> spaceKeys) {
        return readWriteTransactionService.executeInReadOnlyTransaction(() -> {
            List<ContentRestrictionRecord> contentRestrictionRecordList = new ArrayList<>();
            contentRestrictionRecordList.addAll(contentRestrictionRecordAccessor.findAllContentRestrictions(spaceKeys));
            contentRestrictionRecordList.addAll(contentRestrictionRecordAccessor.findAllContentInheritedRestrictions(spaceKeys));

            return contentRestrictionRecordList;
        });
    }

}
