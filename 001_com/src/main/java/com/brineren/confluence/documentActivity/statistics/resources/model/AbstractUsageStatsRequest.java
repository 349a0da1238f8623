/*
 * Carries the same four request parameters as AbstractUsageRequest, as a separate base type that
 * AssigneeUsageStatsRequest builds on: space keys, a from/to window in epoch millis and an
 * estimation mode string. Because equals first requires an instance of this class, a request on
 * this base never equals one on AbstractUsageRequest, even with identical field values. Subclasses
 * chain into equals and hashCode here so these fields count in their comparisons.
 */
package com.brineren.confluence.documentActivity.statistics.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "This is the specification of the common usage statistics request parameters.")
public abstract class AbstractUsageStatsRequest {

    /**
     * The list is held by reference, so later changes the caller makes to it show up here and in
     * equals and hashCode. Comparison is order-sensitive, as List.equals is.
     */
    @ApiModelProperty(value = "List of space keys which stats want to be retrieved from", example = "['ASD','PEW']")
    private List<String> spaceKeys;
    @ApiModelProperty(value = "Starting date to filter the time estimation expressed in epoch millis", example = "12345323")
    private Long fromDate;
    @ApiModelProperty(value = "Limit date for the time estimation expressed in epoch millis", example = "12345326")
    private Long toDate;
    /**
     * The value is stored unvalidated; any string, or null, passes through to whoever reads it.
     */
    @ApiModelProperty(value = "Time estimation mode for the request. Valid values are : max, min, avg. For the Maximum, Minimum or Average values", required = true, example = "min")
    private String usageTimeEstimation;

    public List<String> getSpaceKeys() {
        return spaceKeys;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public Long getToDate() {
        return toDate;
    }

    public String getUsageTimeEstimation() {
        return usageTimeEstimation;
    }

    public void setSpaceKeys(final List<String> spaceKeys) {this.spaceKeys = spaceKeys; }

    public void setFromDate(final Long fromDate) { this.fromDate = fromDate; }

    public void setToDate(final Long toDate) { this.toDate = toDate; }

    public void setUsageTimeEstimation(final String usageTimeEstimation) { this.usageTimeEstimation = usageTimeEstimation; }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractUsageStatsRequest)) return false;
        final AbstractUsageStatsRequest other = (AbstractUsageStatsRequest) o;
        // This makes the answer agree with o.equals(this) when o belongs to a subclass that
        // narrows canEqual. Without it, a.equals(b) and b.equals(a) could differ.
        if (!other.canEqual(this)) return false;
        final Object this$fromDate = this.getFromDate();
        final Object other$fromDate = other.getFromDate();
        // Null-safe comparison: a null only matches another null. The boxed Longs compare by
        // value, so 12345323L equals another 12345323L.
        if (this$fromDate == null ? other$fromDate != null : !this$fromDate.equals(other$fromDate)) return false;
        final Object this$toDate = this.getToDate();
        final Object other$toDate = other.getToDate();
        if (this$toDate == null ? other$toDate != null : !this$toDate.equals(other$toDate)) return false;
        final Object this$spaceKeys = this.getSpaceKeys();
        final Object other$spaceKeys = other.getSpaceKeys();
        if (this$spaceKeys == null ? other$spaceKeys != null : !this$spaceKeys.equals(other$spaceKeys)) return false;
        final Object this$usageTimeEstimation = this.getUsageTimeEstimation();
        final Object other$usageTimeEstimation = other.getUsageTimeEstimation();
        if (this$usageTimeEstimation == null ? other$usageTimeEstimation != null : !this$usageTimeEstimation.equals(other$usageTimeEstimation))
            return false;
        return true;
    }

    /**
     * Subclasses narrow this so that instances of different subclasses reject each other.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AbstractUsageStatsRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        // Uses the same 59 multiplier and 43 null marker as the sibling base class. Two requests
        // with identical fields on different bases therefore hash alike while still being unequal,
        // which the hashCode contract allows.
        int result = 1;
        final Object $fromDate = this.getFromDate();
        result = result * PRIME + ($fromDate == null ? 43 : $fromDate.hashCode());
        final Object $toDate = this.getToDate();
        result = result * PRIME + ($toDate == null ? 43 : $toDate.hashCode());
        final Object $spaceKeys = this.getSpaceKeys();
        result = result * PRIME + ($spaceKeys == null ? 43 : $spaceKeys.hashCode());
        final Object $usageTimeEstimation = this.getUsageTimeEstimation();
        result = result * PRIME + ($usageTimeEstimation == null ? 43 : $usageTimeEstimation.hashCode());
        return result;
    }

    /**
     * The label names this abstract class, even when toString is called on a subclass that does
     * not override it.
     */
    public String toString() {
        return "AbstractUsageStatsRequest(spaceKeys=" + this.getSpaceKeys() + ", fromDate=" + this.getFromDate() + ", toDate=" + this.getToDate() + ", usageTimeEstimation=" + this.getUsageTimeEstimation() + ")";
    }
}
