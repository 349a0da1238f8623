/*
 * A request for statistics about one assignee, optionally narrowed by state and approval name,
 * built on the common parameters of AbstractUsageStatsRequest. Each of equals, hashCode and
 * canEqual extends the superclass version so that inherited and local fields both count. Because
 * its base differs from ApprovalUsageStatsRequest's, the two request types never compare equal.
 */
package com.brineren.confluence.documentActivity.statistics.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "This is the specification for the statistics request")
public class AssigneeUsageStatsRequest extends AbstractUsageStatsRequest {
    /**
     * Marked required for the API documentation only; a null assignee is stored and compared like
     * any other value.
     */
    @ApiModelProperty(value = "The name of the assignee", dataType = "String", example = "admin", required = true)
    private String assignee;

    /**
     * Optional. When it is null, equals still matches another request whose state is also null.
     */
    @ApiModelProperty(value = "The name of the state", dataType = "String", example = "state1")
    private String stateName;

    @ApiModelProperty(value = "The name of the approval", dataType = "String", example = "approval")
    private String approvalName;

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AssigneeUsageStatsRequest)) return false;
        final AssigneeUsageStatsRequest other = (AssigneeUsageStatsRequest) o;
        // Checking canEqual before super.equals keeps comparison symmetric with any subclass of
        // this type. The superclass check then covers space keys, dates and the estimation mode
        // before the three local fields.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$assignee = this.getAssignee();
        final Object other$assignee = other.getAssignee();
        if (this$assignee == null ? other$assignee != null : !this$assignee.equals(other$assignee)) return false;
        final Object this$stateName = this.getStateName();
        final Object other$stateName = other.getStateName();
        if (this$stateName == null ? other$stateName != null : !this$stateName.equals(other$stateName)) return false;
        final Object this$approvalName = this.getApprovalName();
        final Object other$approvalName = other.getApprovalName();
        if (this$approvalName == null ? other$approvalName != null : !this$approvalName.equals(other$approvalName))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AssigneeUsageStatsRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        // Seeding with super.hashCode() means two requests that differ only in an inherited field,
        // such as toDate, usually hash differently. This keeps the hash consistent with equals.
        int result = super.hashCode();
        final Object $assignee = this.getAssignee();
        result = result * PRIME + ($assignee == null ? 43 : $assignee.hashCode());
        final Object $stateName = this.getStateName();
        result = result * PRIME + ($stateName == null ? 43 : $stateName.hashCode());
        final Object $approvalName = this.getApprovalName();
        result = result * PRIME + ($approvalName == null ? 43 : $approvalName.hashCode());
        return result;
    }

    public String getAssignee() {
        return this.assignee;
    }

    public String getStateName() {
        return this.stateName;
    }

    public String getApprovalName() {
        return this.approvalName;
    }

    public void setAssignee(final String assignee) {
        this.assignee = assignee;
    }

    public void setStateName(final String stateName) {
        this.stateName = stateName;
    }

    public void setApprovalName(final String approvalName) {
        this.approvalName = approvalName;
    }

    /**
     * Lists only the three local fields; none of the inherited parameters are printed.
     */
    public String toString() {
        return "AssigneeUsageStatsRequest(assignee=" + this.getAssignee() + ", stateName=" + this.getStateName() + ", approvalName=" + this.getApprovalName() + ")";
    }
}
