/*
 * Holds the request parameters shared by usage statistics requests: a list of space keys, an
 * optional time window given as epoch-millisecond Longs, and an estimation mode string. Subclasses
 * add their own fields and extend equals, hashCode and canEqual, calling the versions here so the
 * inherited fields count in their comparisons. The Swagger annotations only document the model,
 * and nothing here validates input, so any field may be null.
 */
package com.brineren.confluence.documentActivity.statistics.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "This is the specification of the common usage statistics request parameters.")
public abstract class AbstractUsageRequest {

    /**
     * The setter stores the caller's list reference as given, and equals compares it with
     * List.equals, so order matters: ['ASD','PEW'] does not equal ['PEW','ASD'].
     */
    @ApiModelProperty(value = "List of space keys which stats want to be retrieved from", example = "['ASD','PEW']")
    private List<String> spaceKeys;
    @ApiModelProperty(value = "Starting date to filter the time estimation expressed in epoch millis", example = "12345323")
    private Long fromDate;
    @ApiModelProperty(value = "Limit date for the time estimation expressed in epoch millis", example = "12345326")
    private Long toDate;
    /**
     * The three documented strings are the same ones UsageStatsTimeEstimation.parse recognizes,
     * but this field stays a plain String and is not checked here.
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

    public void setSpaceKeys(final List<String> spaceKeys) { this.spaceKeys = spaceKeys; }

    public void setFromDate(final Long fromDate) { this.fromDate = fromDate; }

    public void setToDate(final Long toDate) { this.toDate = toDate; }

    public void setUsageTimeEstimation(final String usageTimeEstimation) { this.usageTimeEstimation = usageTimeEstimation; }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractUsageRequest)) return false;
        final AbstractUsageRequest other = (AbstractUsageRequest) o;
        // Asking the other object whether it accepts this one keeps equality symmetric. If o is an
        // ApprovalUsageStatsRequest and this is a different subclass, o.canEqual(this) is false,
        // which matches what o.equals(this) would return.
        if (!other.canEqual(this)) return false;
        final Object this$fromDate = this.getFromDate();
        final Object other$fromDate = other.getFromDate();
        // Each field is compared null-safely: two nulls match, but a null against a value does
        // not.
        if (this$fromDate == null ? other$fromDate != null : !this$fromDate.equals(other$fromDate)) return false;
        final Object this$toDate = this.getToDate();
        final Object other$toDate = other.getToDate();
        if (this$toDate == null ? other$toDate != null : !this$toDate.equals(other$toDate)) return false;
        final Object this$spaceKeys = this.getSpaceKeys();
        final Object other$spaceKeys = other.getSpaceKeys();
        if (this$spaceKeys == null ? other$spaceKeys != null : !this$spaceKeys.equals(other$spaceKeys)) return false;
        final Object this$usageTimeEstimation = this.getUsageTimeEstimation();
        final Object other$usageTimeEstimation = other.getUsageTimeEstimation();
        if (this$usageTimeEstimation == null ? other$usageTimeEstimation != null : !this$usageTimeEstimation.equals(other$usageTimeEstimation)) return false;
        return true;
    }

    /**
     * Subclasses override this to accept only their own type, which is what makes the check in
     * equals work.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AbstractUsageRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        // Each field is folded in as result*59 plus its hash, with 43 used for null. With all four
        // fields null the result is ((((1*59+43)*59+43)*59+43)*59+43) = 21100921. The fields are
        // the same ones equals compares, so equal requests always hash alike.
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

    public String toString() {
        return "AbstractUsageRequest(spaceKeys=" + this.getSpaceKeys() + ", fromDate=" + this.getFromDate() + ", toDate=" + this.getToDate() + ", usageTimeEstimation=" + this.getUsageTimeEstimation() + ")";
    }
}
