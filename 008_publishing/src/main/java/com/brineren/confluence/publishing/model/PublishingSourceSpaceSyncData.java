/*
 * Extends PublishingSpaceSyncData with the PublishingSpaceConfiguration of a source space. Its
 * equals, hashCode and toString consider only that configuration. Equality is limited to this
 * class and subclasses that accept it through canEqual. So an instance never equals a
 * PublishingTargetSpaceSyncData, in either direction.
 */
package com.brineren.confluence.publishing.model;

import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;

public class PublishingSourceSpaceSyncData extends PublishingSpaceSyncData {
    private PublishingSpaceConfiguration publishingSpaceConfiguration;

    public PublishingSpaceConfiguration getPublishingSpaceConfiguration() {
        return publishingSpaceConfiguration;
    }

    public void setPublishingSpaceConfiguration(PublishingSpaceConfiguration publishingSpaceConfiguration) {
        this.publishingSpaceConfiguration = publishingSpaceConfiguration;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PublishingSourceSpaceSyncData)) return false;
        final PublishingSourceSpaceSyncData other = (PublishingSourceSpaceSyncData) o;
        // The argument must accept this object through its own canEqual. A subclass that narrows
        // canEqual therefore refuses a plain instance, which keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$publishingSpaceConfiguration = this.getPublishingSpaceConfiguration();
        final Object other$publishingSpaceConfiguration = other.getPublishingSpaceConfiguration();
        // Null matches only null; otherwise the configuration's own equals decides.
        if (this$publishingSpaceConfiguration == null ? other$publishingSpaceConfiguration != null : !this$publishingSpaceConfiguration.equals(other$publishingSpaceConfiguration))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PublishingSourceSpaceSyncData;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $publishingSpaceConfiguration = this.getPublishingSpaceConfiguration();
        // A null configuration gives 59*1+43 = 102; otherwise the result is 59 plus the
        // configuration's hash.
        result = result * PRIME + ($publishingSpaceConfiguration == null ? 43 : $publishingSpaceConfiguration.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PublishingSourceSpaceSyncData(publishingSpaceConfiguration=" + this.getPublishingSpaceConfiguration() + ")";
    }
}
