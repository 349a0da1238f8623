/*
 * A request for statistics about a named approval, optionally narrowed to one state, layered on
 * the common parameters of AbstractUsageRequest. Equality and hashing cover both the inherited
 * parameters and the two fields added here.
 */
package com.brineren.confluence.documentActivity.statistics.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "This is the specification of the specific approval statistics request")
public class ApprovalUsageStatsRequest extends AbstractUsageRequest {

    /**
     * Marked required only in the API documentation; nothing in this class rejects a null name.
     */
    @ApiModelProperty(value = "The name of the approval to get the statistics from", required = true, example = "approval")
    private String approvalName;
    @ApiModelProperty(value = "The name of the state", example = "state1")
    private String stateName;

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ApprovalUsageStatsRequest)) return false;
        final ApprovalUsageStatsRequest other = (ApprovalUsageStatsRequest) o;
        // The type check runs before super.equals, so mismatched types fail early. super.equals
        // then compares the four inherited parameters, and the two local fields are compared last.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$approvalName = this.getApprovalName();
        final Object other$approvalName = other.getApprovalName();
        if (this$approvalName == null ? other$approvalName != null : !this$approvalName.equals(other$approvalName))
            return false;
        final Object this$stateName = this.getStateName();
        final Object other$stateName = other.getStateName();
        if (this$stateName == null ? other$stateName != null : !this$stateName.equals(other$stateName)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ApprovalUsageStatsRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        // Seeding with super.hashCode() mixes in the inherited fields, matching equals, which also
        // delegates to the superclass first.
        int result = super.hashCode();
        final Object $approvalName = this.getApprovalName();
        result = result * PRIME + ($approvalName == null ? 43 : $approvalName.hashCode());
        final Object $stateName = this.getStateName();
        result = result * PRIME + ($stateName == null ? 43 : $stateName.hashCode());
        return result;
    }

    public String getApprovalName() {
        return this.approvalName;
    }

    public String getStateName() {
        return this.stateName;
    }

    public void setApprovalName(final String approvalName) {
        this.approvalName = approvalName;
    }

    public void setStateName(final String stateName) {
        this.stateName = stateName;
    }

    /**
     * Only the two fields declared here are printed; the inherited space keys, dates and
     * estimation mode do not appear in the text.
     */
    public String toString() {
        return "ApprovalUsageStatsRequest(approvalName=" + this.getApprovalName() + ", stateName=" + this.getStateName() + ")";
    }
}
