/*
 * Target-space sync data with no fields of its own. Any two instances compare equal, every hash
 * code is 1, and toString prints the empty form. equals accepts only this class and subclasses
 * that allow it through canEqual.
 */
package com.brineren.confluence.publishing.model;

public class PublishingTargetSpaceSyncData extends PublishingSpaceSyncData {

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PublishingTargetSpaceSyncData)) return false;
        final PublishingTargetSpaceSyncData other = (PublishingTargetSpaceSyncData) o;
        if (!other.canEqual((Object) this)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PublishingTargetSpaceSyncData;
    }

    public int hashCode() {
        int result = 1;
        return result;
    }

    public String toString() {
        return "PublishingTargetSpaceSyncData()";
    }
}
