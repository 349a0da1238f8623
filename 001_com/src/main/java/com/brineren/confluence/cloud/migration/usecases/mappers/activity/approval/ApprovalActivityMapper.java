/*
 * Holds the mapping shared by the approval activity mappers. Each subclass creates its own target
 * object and passes it with the source activity to map(approval, activity). That call fills the
 * timestamp, content version, approval name and comment, then hands the same object back so the
 * subclass can add action, users and signature details. This class never matches an activity by
 * itself, since its shouldApply returns false, so each subclass must supply its own matching rule.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalActivity;
import com.brineren.confluence.cloud.migration.usecases.mappers.ActivityMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

public abstract class ApprovalActivityMapper extends ActivityMapper {
    /**
     * Signature type values in the APPROVAL_SIGNATURE_TYPE detail that subclasses treat as an
     * electronic signature; any other value counts as none.
     */
    protected static final String ESIGNATURE_PASSWORD = "PASSWORD";
    protected static final String ESIGNATURE_USER_PASSWORD = "USERID_AND_PASSWORD";

    /**
     * Fills the given target in place and returns that same object, which is why callers can cast
     * the result back to their own subtype. It returns null only when the activity is null, and
     * the target must not be null.
     */
    public ApprovalActivity map(ApprovalActivity approval, Activity activity) {
        if (activity == null) {
            return null;
        }

        populateCommonFields(approval, activity);

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_NAME) != null) {
            // The APPROVAL_NAME value is copied into both name and approval.
            approval.setName(activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_NAME).getValue());
            approval.setApproval(activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_NAME).getValue());
        }

        if (activity.getAction() != null && activity.getAction().getActionDetails() != null
                && activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_COMMENT) != null) {
            approval.setComment(activity.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_COMMENT).getValue());
        }

        return approval;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        // Default implementation - should be overridden by specific activity mappers
        return false;
    }

    /**
     * Does not call the inherited version: only the target version (when a target exists) and the
     * moment are copied.
     */
    @Override
    protected void populateCommonFields(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity targetActivity, Activity sourceActivity) {
        // Handle content version
        if (sourceActivity.getTarget() != null) {
            targetActivity.setContentVersion(sourceActivity.getTarget().getTargetVersion());
        }
        // Handle timestamp
        targetActivity.setTimestamp(sourceActivity.getMoment());
    }
}
