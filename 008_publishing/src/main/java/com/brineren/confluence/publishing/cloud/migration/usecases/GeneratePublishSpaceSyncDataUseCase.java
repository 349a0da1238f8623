/*
 * Builds publishing sync data for a Confluence space pair from one of two sides. From the source
 * side it lists every eligible source page with its published copy; from the target side it lists
 * target pages that carry a publish manifest. Each page record gets the linked page, a publishing
 * timestamp in seconds, a restriction flag and a sync state. The state comes from one of two
 * paths, chosen per page by the migration status dark feature: a change set computed with fixed
 * migration options, or the draft and published page info from the internal publishing manager. A
 * space without a configured counterpart fails with a checked exception.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.ManifestManager;
import com.brineren.confluence.publishing.PagePublisher;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.GeneratePublishingSpaceSyncData;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.EntityChange;
import com.brineren.confluence.publishing.model.PageChangeSet;
import com.brineren.confluence.publishing.model.PageSourceSyncData;
import com.brineren.confluence.publishing.model.PageSyncData;
import com.brineren.confluence.publishing.model.PageTargetSyncData;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.model.PublishingSourceSpaceSyncData;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;
import com.brineren.confluence.publishing.model.PublishingTargetSpaceSyncData;
import com.brineren.confluence.publishing.rest.model.DraftPageInfo;
import com.brineren.confluence.publishing.rest.model.PagePublishingInfo;
import com.brineren.confluence.publishing.rest.model.PublishedPageInfo;
import com.brineren.confluence.publishing.space.configuration.model.PublishSpaceData;
import com.brineren.confluence.publishing.space.configuration.services.PublishingSpaceService;
import com.brineren.confluence.publishing.utils.DarkFeatureKeys;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratePublishSpaceSyncDataUseCase implements GeneratePublishingSpaceSyncData {
    private static final Logger log = LoggerFactory.getLogger(GeneratePublishSpaceSyncDataUseCase.class);

    private final PublishingSpaceService publishingSpaceService;
    private final PageManager pageManager;
    private final InternalPublishingConfigurationManager internalPublishingConfigurationManager;
    private final InternalPublishingManager internalPublishingManager;
    private final ManifestManager manifestManager;
    private final ContentPermissionManager contentPermissionManager;
    private final PagePublisher pagePublisher;
    private final DarkFeatureManager darkFeatureManager;

    /**
     * Fixed publishing options handed to createChangeSet whenever the migration status dark
     * feature is on, so the state in that path depends on these values and not on the publishing
     * configuration loaded for the source space.
     */
    private static final Map<PublishingOption, Boolean> MIGRATION_SETTINGS = Map.ofEntries(
            Map.entry(PublishingOption.COPYPROPERTIES, false),
            Map.entry(PublishingOption.COPYLABELS, true),
            Map.entry(PublishingOption.PUBLISHPAGES,true),
            Map.entry(PublishingOption.PUBLISHBLOGPOSTS,false),
            Map.entry(PublishingOption.DELETEINDESTINATION,true),
            Map.entry(PublishingOption.COPYSCAFFOLDDATA,false),
            Map.entry(PublishingOption.IGNORE_MANIFEST,false),
            Map.entry(PublishingOption.IGNORE_TOPLEVELPAGES,false),
            Map.entry(PublishingOption.IGNORE_PARENT_AND_POSITION,false),
            Map.entry(PublishingOption.EXACT_LABEL_SYNC,true),
            Map.entry(PublishingOption.COPY_SPACE,false),
            Map.entry(PublishingOption.COPY_FOR_PUBLISHING,false),
            Map.entry(PublishingOption.PUBLISH_AWP_FINAL_STATE,false),
            Map.entry(PublishingOption.COPY_RESTRICTIONS,false)
    );

    public GeneratePublishSpaceSyncDataUseCase(PublishingSpaceService publishingSpaceService,
                                               InternalPublishingConfigurationManager internalPublishingConfigurationManager,
                                               ManifestManager manifestManager,
                                               InternalPublishingManager internalPublishingManager,
                                               PageManager pageManager,
                                               ContentPermissionManager contentPermissionManager,
                                               PagePublisher pagePublisher,
                                               DarkFeatureManager darkFeatureManager) {
        this.publishingSpaceService = publishingSpaceService;
        this.internalPublishingConfigurationManager = internalPublishingConfigurationManager;
        this.manifestManager = manifestManager;
        this.internalPublishingManager = internalPublishingManager;
        this.pageManager = pageManager;
        this.contentPermissionManager = contentPermissionManager;
        this.pagePublisher = pagePublisher;
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * Resolves the configured target first and copies the space configuration onto the result. It
     * then turns each source page that passes filterPages into a PageSourceSyncData; pages never
     * published are kept, with no target set.
     */
    @Override
    public PublishingSpaceSyncData generateSourceSpaceSyncData(Space source) throws Exception {
        PublishingSourceSpaceSyncData publishingSpaceSyncData = new PublishingSourceSpaceSyncData();
        Space target = internalPublishingConfigurationManager.getPublicSpace(source);

        // The target space is required because every page lookup below is keyed on target.getKey()
        // or on target itself.
        if (target == null) {
            log.error("The space {} has not configured a target space", source.getKey());
            throw new Exception("Space " + source.getKey() + " has not configured a target space");
        }

        PublishSpaceData publishSpaceData = publishingSpaceService.getPublishSpaceConfiguration(source);

        // set target and source
        publishingSpaceSyncData.setTarget(target);
        publishingSpaceSyncData.setSource(source);
        publishingSpaceSyncData.setPublishingSpaceConfiguration(publishSpaceData.getPublishingSpaceConfiguration());

        // filterPages then drops the home page and any page that is an old version, deleted or a
        // draft.
        List<Page> pages = pageManager.getPages(source, false);

        List<PageSyncData> pageSyncDataList = pages.stream().filter(this::filterPages)
                .map(page -> this.populateSourcePageSyncData(page, target)).collect(Collectors.toList());

        publishingSpaceSyncData.setPages(pageSyncDataList);

        return publishingSpaceSyncData;
    }

    /**
     * Mirror of the source-side method, built from the target space's pages. It sets no space
     * configuration and keeps only pages that have a manifest and whose state is not NEW.
     */
    @Override
    public PublishingSpaceSyncData generateTargetSpaceSyncData(Space target) throws Exception {
        PublishingTargetSpaceSyncData publishingSpaceSyncData = new PublishingTargetSpaceSyncData();
        Space source = internalPublishingConfigurationManager.getSourceSpace(target);

        if (source == null) {
            log.error("The space {} has not configured a source space", target.getKey());
            throw new Exception("Space " + target.getKey() + " has not configured a source space");
        }

        publishingSpaceSyncData.setTarget(target);
        publishingSpaceSyncData.setSource(source);

        List<Page> pages = pageManager.getPages(target, false);

        List<PageSyncData> pageSyncDataList = pages.stream().filter(this::filterPages)
                .map(page -> this.populateTargetPageSyncData(page, target))
                .filter(data -> data != null && !PageSyncData.State.NEW.equals(data.getPublishingState())).collect(Collectors.toList());

        publishingSpaceSyncData.setPages(pageSyncDataList);

        return publishingSpaceSyncData;
    }

    /**
     * Links a source page to its published copy through the published page id stored for the
     * target space key, then fills the timestamp and state from that copy.
     */
    private PageSyncData populateSourcePageSyncData(Page page, Space target) {
        PageSourceSyncData pageSyncData = new PageSourceSyncData();
        pageSyncData.setSource(page);

        long publishedPageId = internalPublishingManager.getPublishedPageId(page, target.getKey());
        AbstractPage destination = null;

        // A zero id means no published copy: destination stays null, no target or timestamp is
        // set, and the state is still computed with a null destination.
        if (publishedPageId != 0) {
            destination = pageManager.getAbstractPage(publishedPageId);

            if (destination != null) {
                pageSyncData.setTarget(destination);

                PublishManifest manifest = manifestManager.getManifest(destination);
                if (manifest != null) {
                    pageSyncData.setLastSourceSyncVersion(manifest.getSourceVersion());
                }

                // With no manifest the destination version cannot be looked up, so the timestamp
                // falls back to the published page's own creation date.
                ContentEntityObject destinationVersion = manifest != null
                        ? pageManager.getOtherVersion(destination, manifest.getDestinationVersion()) : null;

                if (destinationVersion != null) {
                    // Milliseconds become whole seconds rounding down; for example, 12345678 ms
                    // gives 12345.678 and then 12345.
                    pageSyncData.setPublishingTimestamp(Double.valueOf(Math.floor(destinationVersion.getCreationDate().getTime() / 1000.0)).longValue());
                } else {
                    pageSyncData.setPublishingTimestamp(Double.valueOf(Math.floor(destination.getCreationDate().getTime() / 1000.0)).longValue());
                }
            }
        }

        // An absent dark feature answer counts as disabled, which selects the draft and published
        // info path below.
        if(darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.MIGRATION_STATUS_SETTINGS.toString()).orElse(false))
        {
            PageChangeSet changeSet = pagePublisher.createChangeSet(page, destination, MIGRATION_SETTINGS);
            pageSyncData.setPublishingState(populatePublishingStateWithSettings(page, destination, changeSet));
        }
        else
        {
            PagePublishingInfo pagePublishingInfo = new PagePublishingInfo();
            pagePublishingInfo.setDraftPageInfo(internalPublishingManager.getDraftPageInfo(page, target));
            pagePublishingInfo.setPublishedPageInfo(internalPublishingManager.getPublishedPageInfo(page, destination, target));
            pageSyncData.setPublishingState(populateDCPublishingState(pagePublishingInfo));
        }

        // The restriction flag is set on both paths and checks only the source page here.
        pageSyncData.setPageRestrictionsPresent(checkContentRestrictions(page));

        return pageSyncData;
    }

    /**
     * Builds the record for a target page from its manifest. The manifest's source id locates the
     * source page, and a missing source page is passed on as null, which in the change set path
     * yields REMOVED for a live target page.
     */
    private PageSyncData populateTargetPageSyncData(Page page, Space target) {
        PageTargetSyncData pageSyncData = new PageTargetSyncData();

        PublishManifest manifest = manifestManager.getManifest(page);
        // Without a manifest there is no source id or synced version to read, so the page gets no
        // record and the caller filters the null out.
        if (manifest == null) {
            return null;
        }

        pageSyncData.setTarget(page);

        AbstractPage source = pageManager.getAbstractPage(manifest.getSourceId());
        if (source != null) {
            pageSyncData.setSource(source);
        }

        // The last synced target version comes from the manifest even when the source page is
        // gone.
        pageSyncData.setLastTargetSyncVersion(manifest.getDestinationVersion());
        pageSyncData.setPageRestrictionsPresent(checkContentRestrictions(page));

        // Same seconds rule as the source side, falling back to the target page's creation date
        // when the manifest's destination version is not found.
        ContentEntityObject destinationVersion = pageManager.getOtherVersion(page, manifest.getDestinationVersion());
        if (destinationVersion != null) {
            pageSyncData.setPublishingTimestamp(
                    Double.valueOf(Math.floor(destinationVersion.getCreationDate().getTime() / 1000.0)).longValue());
        } else {
            pageSyncData
                    .setPublishingTimestamp(Double.valueOf(Math.floor(page.getCreationDate().getTime() / 1000.0)).longValue());
        }

        if(darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.MIGRATION_STATUS_SETTINGS.toString()).orElse(false))
        {
            // Argument order matches the source side, source then destination, so both sides
            // compute state in the same comparison direction.
            PageChangeSet changeSet = pagePublisher.createChangeSet(source, page, MIGRATION_SETTINGS);
            pageSyncData.setPublishingState(populatePublishingStateWithSettings(source, page, changeSet));
        }
        else {
            PagePublishingInfo pagePublishingInfo = new PagePublishingInfo();
            pagePublishingInfo.setDraftPageInfo(internalPublishingManager.getDraftPageInfo(source, target));
            pagePublishingInfo.setPublishedPageInfo(internalPublishingManager.getPublishedPageInfo(source, page, target));
            pageSyncData.setPublishingState(populateDCPublishingState(pagePublishingInfo));
        }

        return pageSyncData;
    }

    /**
     * A page counts as restricted if it has its own view or edit permission set, or otherwise if
     * any inherited permission set exists; a null page is never restricted.
     */
    private boolean checkContentRestrictions(Page page) {
        boolean isRestricted = false;

        if (page != null) {
            if (page.getContentPermissionSet(ContentPermission.VIEW_PERMISSION) != null
                    || page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION) != null) {
                isRestricted = true;
            } else {
                List<ContentPermissionSet> inheritedPermissions = contentPermissionManager
                        .getInheritedContentPermissionSets(page);

                if (inheritedPermissions != null && !inheritedPermissions.isEmpty()) {
                    isRestricted = true;
                }
            }
        }

        return isRestricted;
    }

    /**
     * Rules in precedence order: a source that is missing or deleted while the destination is live
     * gives REMOVED, and a set with no change gives SYNCED. Otherwise the first type group present
     * wins, in the order UPDATE or UPDATE_LABELS, then ADD or RESTORE, then NONE, then DELETE. For
     * example, a set holding ADD and DELETE gives NEW.
     */
    private PageSyncData.State populatePublishingStateWithSettings(AbstractPage source, AbstractPage destination, PageChangeSet changeSet) {
        // source gone while the destination page still exists
        if((source == null || source.isDeleted()) && destination != null && !destination.isDeleted())
        {
            return PageSyncData.State.REMOVED;
        }
        else if(changeSet.isChange())
        {
            // One UPDATE or UPDATE_LABELS change anywhere in the set means OUT_OF_SYNC, before any other
            // type is looked at. Reordering these checks changes the result for mixed change sets.
            Optional<AbstractPageChange> update = changeSet.getPageChanges().stream()
                    .filter(change -> change.getType() == EntityChange.UPDATE || change.getType() == EntityChange.UPDATE_LABELS)
                    .findFirst();

            if(update.isPresent())
            {
                return PageSyncData.State.OUT_OF_SYNC;
            }

            Optional<AbstractPageChange> addOrRestored = changeSet.getPageChanges().stream()
                    .filter(change -> change.getType() == EntityChange.ADD || change.getType() == EntityChange.RESTORE)
                    .findFirst();

            if(addOrRestored.isPresent())
            {
                return PageSyncData.State.NEW;
            }

            // NONE entries only count once no update, add or restore is present, so a mix of NONE
            // and DELETE reads as SYNCED rather than REMOVED.
            Optional<AbstractPageChange> none = changeSet.getPageChanges().stream()
                    .filter(change -> change.getType() == EntityChange.NONE)
                    .findFirst();

            if(none.isPresent())
            {
                return PageSyncData.State.SYNCED;
            }

            Optional<AbstractPageChange> deleted = changeSet.getPageChanges().stream()
                    .filter(change -> change.getType() == EntityChange.DELETE)
                    .findFirst();

            if(deleted.isPresent())
            {
                return PageSyncData.State.REMOVED;
            }
        }

        // Also reached when the set reports a change but contains none of the listed types.
        return PageSyncData.State.SYNCED;
    }

    /**
     * Maps the internal publishing manager's draft and published info to a state. The id checks
     * win over the sync-state string, and any unmatched case returns null.
     */
    private PageSyncData.State populateDCPublishingState(PagePublishingInfo pagePublishingInfo) {
        DraftPageInfo draftPageInfo = pagePublishingInfo.getDraftPageInfo();
        PublishedPageInfo publishedPageInfo = pagePublishingInfo.getPublishedPageInfo();

        // When both ids are missing, NEW wins because the draft side is checked first.
        if (draftPageInfo != null && publishedPageInfo != null) {
            if (draftPageInfo.getPublishedPageId() == null) {
                return PageSyncData.State.NEW;
            } else if (publishedPageInfo.getDraftPageId() == null) {
                return PageSyncData.State.REMOVED;
            }
        }

        // Only the three known sync-state strings map to a state; any other value falls through to
        // null.
        if (draftPageInfo != null) {
            switch (draftPageInfo.getSyncState()) {
                case "synchronised":
                    return PageSyncData.State.SYNCED;
                case "unsynchronised":
                    return PageSyncData.State.OUT_OF_SYNC;
                case "new":
                    return PageSyncData.State.NEW;
            }
        }

        return null;
    }

    /**
     * Keeps only the latest, non-deleted, non-draft version of a page other than the space home
     * page, on both the source and target sides.
     */
    private boolean filterPages(Page page) {
        return !page.isHomePage() && page.isLatestVersion() && !page.isDeleted() && !page.isDraft();
    }

}
