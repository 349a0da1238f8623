/*
 * Adds a nullable Integer, lastTargetSyncVersion, to PageSyncData. Its equals, hashCode and
 * toString look only at that field. So two instances with the same version compare equal and hash
 * alike, even when their source, target, timestamp or state differ.
 */
package com.brineren.confluence.publishing.model;

public class PageTargetSyncData extends PageSyncData {
    public Integer getLastTargetSyncVersion() {
        return lastTargetSyncVersion;
    }

    public void setLastTargetSyncVersion(Integer lastTargetSyncVersion) {
        this.lastTargetSyncVersion = lastTargetSyncVersion;
    }

    private Integer lastTargetSyncVersion;
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PageTargetSyncData)) {
            return false;
        }
        PageTargetSyncData other = (PageTargetSyncData) o;
        // Lets a further subclass that narrows canEqual refuse the comparison, so equals stays
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$lastTargetSyncVersion = getLastTargetSyncVersion();
        Object other$lastTargetSyncVersion = other.getLastTargetSyncVersion();

        if (this$lastTargetSyncVersion == null ? other$lastTargetSyncVersion != null : !this$lastTargetSyncVersion.equals(other$lastTargetSyncVersion)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof PageTargetSyncData;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;

        Object $lastTargetSyncVersion = getLastTargetSyncVersion();
        // A null version gives 59*1+43 = 102. Otherwise the result is 59 plus the Integer's hash,
        // which is its int value, so version 3 gives 62.
        result = result * PRIME + ($lastTargetSyncVersion == null ? 43 : $lastTargetSyncVersion.hashCode());
        return result;
    }

    public String toString() {
        return "PageTargetSyncData(lastTargetSyncVersion=" + getLastTargetSyncVersion() + ")";
    }
}
