/*
 * Collects the pending changes for publishing one source space to one destination space. They are
 * sorted into nine EntityChangeSet buckets, held together with the space's option map and a batch
 * size limit. getNumberOfEntities sums seven of the buckets. getBatchChangesSet draws from those
 * same seven into a new SpaceChangeSet, spending a budget of maxEntitiesInBatch, and reuses the
 * same keys and option map. isOption and isCopySpace read per-space switches from the map rather
 * than the defaults in PublishingOption.
 */
package com.brineren.confluence.publishing.model;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SpaceChangeSet {

    private EntityChangeSet pageAdditions;
    private EntityChangeSet pageDeletions;
    private EntityChangeSet pageUpdates;
    private EntityChangeSet propertiesUpdates;
    private EntityChangeSet restrictionsUpdates;
    private EntityChangeSet labelUpdates;
    private EntityChangeSet outOfSyncPages;
    private EntityChangeSet awpNonPublishable;
    private EntityChangeSet restorationUpdates;

    /**
     * Shared by reference with every batch built from this set; isOption reads from it.
     */
    private Map<PublishingOption, Boolean> spacePublishingOptions;

    private int maxEntitiesInBatch;

    private String sourceSpaceKey;
    private String destinationSpaceKey;

    /**
     * Each bucket starts as a new empty EntityChangeSet, so none is null when the constructor
     * returns.
     */
    public SpaceChangeSet(String sourceSpaceKey, String destinationSpaceKey, int maxEntitiesInBatch, Map<PublishingOption, Boolean> spacePublishingOptions) {
        this.sourceSpaceKey = sourceSpaceKey;
        this.destinationSpaceKey = destinationSpaceKey;
        this.pageAdditions = new EntityChangeSet();
        this.pageDeletions = new EntityChangeSet();
        this.pageUpdates = new EntityChangeSet();
        this.propertiesUpdates = new EntityChangeSet();
        this.labelUpdates = new EntityChangeSet();
        this.restrictionsUpdates = new EntityChangeSet();
        this.outOfSyncPages = new EntityChangeSet();
        this.awpNonPublishable = new EntityChangeSet();
        this.restorationUpdates = new EntityChangeSet();
        this.maxEntitiesInBatch = maxEntitiesInBatch;
        this.spacePublishingOptions = spacePublishingOptions;
    }

    public String getSourceSpaceKey() {
        return sourceSpaceKey;
    }

    public String getDestinationSpaceKey() {
        return destinationSpaceKey;
    }

    public EntityChangeSet getPageAdditions() {
        return pageAdditions;
    }

    public EntityChangeSet getPageDeletions() {
        return pageDeletions;
    }

    public EntityChangeSet getPageUpdates() {
        return pageUpdates;
    }

    public EntityChangeSet getPropertiesUpdates() {
        return propertiesUpdates;
    }

    public EntityChangeSet getLabelUpdates() {
        return labelUpdates;
    }

    public EntityChangeSet getRestrictionsUpdates() {
        return restrictionsUpdates;
    }

    public EntityChangeSet getOutOfSyncPages() {
        return outOfSyncPages;
    }

    public EntityChangeSet getAwpNonPublishable() {
        return awpNonPublishable;
    }

    public EntityChangeSet getRestorationUpdates() {
        return restorationUpdates;
    }

    public int getMaxEntitiesInBatch() {
        return maxEntitiesInBatch;
    }


    /**
     * Counts seven buckets; outOfSyncPages and awpNonPublishable are not included.
     */
    public int getNumberOfEntities() {
        return pageAdditions.size()
                + pageDeletions.size()
                + pageUpdates.size()
                + labelUpdates.size()
                + propertiesUpdates.size()
                + restrictionsUpdates.size()
                + restorationUpdates.size();
    }

    /**
     * Fills the buckets in a fixed order: deletions, restorations, additions, updates, labels,
     * restrictions, properties. Each one takes from whatever budget the earlier ones left. With a
     * limit of 10, if deletions yield 4 entries and restorations 0, additions are called with 6.
     */
    public SpaceChangeSet getBatchChangesSet() {
        int max = this.maxEntitiesInBatch;

        // The new set keeps fresh empty outOfSyncPages and awpNonPublishable buckets, which this
        // method never fills. It also gets the same option map object.
        SpaceChangeSet newBatchSpaceChangeSet = new SpaceChangeSet(this.sourceSpaceKey, this.destinationSpaceKey, this.maxEntitiesInBatch, this.spacePublishingOptions);
        newBatchSpaceChangeSet.pageDeletions = this.pageDeletions.retrieveBatchChanges(max);
        max -= newBatchSpaceChangeSet.pageDeletions.size();
        newBatchSpaceChangeSet.restorationUpdates = this.restorationUpdates.retrieveBatchChanges(max);
        max -= newBatchSpaceChangeSet.restorationUpdates.size();
        newBatchSpaceChangeSet.pageAdditions = this.pageAdditions.retrieveBatchChanges(max);
        max -= newBatchSpaceChangeSet.pageAdditions.size();
        newBatchSpaceChangeSet.pageUpdates = this.pageUpdates.retrieveBatchChanges(max);
        max -= newBatchSpaceChangeSet.pageUpdates.size();
        newBatchSpaceChangeSet.labelUpdates = this.labelUpdates.retrieveBatchChanges(max);
        max -= newBatchSpaceChangeSet.labelUpdates.size();
        newBatchSpaceChangeSet.restrictionsUpdates = this.restrictionsUpdates.retrieveBatchChanges(max);
        max -= newBatchSpaceChangeSet.restrictionsUpdates.size();
        // Properties come last, so nothing is subtracted after them.
        newBatchSpaceChangeSet.propertiesUpdates = this.propertiesUpdates.retrieveBatchChanges(max);

        return newBatchSpaceChangeSet;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Unboxes the map value, so the map must be non-null and contain the option. A missing entry
     * throws NullPointerException rather than returning false.
     */
    public boolean isOption(PublishingOption option) {
        return spacePublishingOptions.get(option);
    }

    public boolean isCopySpace() {
        return isOption(PublishingOption.COPY_SPACE);
    }
}
