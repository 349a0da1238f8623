/*
 * Maps both people on an approval-assigned activity, the user and the assigner, to cloud account
 * ids through the shared lookup. The given activity is mutated and returned. Both references are
 * resolved against the same mapping, one after the other.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalAssigned;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Map;

public class ApprovalAssignedCloudMapper extends ActivityCloudUserMapper {

    public ApprovalAssignedCloudMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        super(workflowsFeatureManager);
    }

    @Override
    public ApprovalAssigned map(Activity activity, Map<String, String> userMapping) {
        // Unchecked cast: only activities for which shouldApply returned true may be passed in,
        // otherwise a ClassCastException is thrown.
        ApprovalAssigned approvalAssigned = (ApprovalAssigned) activity;
        // A missing user is skipped, and the assigner is still mapped when present.
        if (approvalAssigned.getUser() != null) {
            approvalAssigned
                    .getUser()
                    .setAccountId(getAccountUserId(approvalAssigned.getUser().getServerId(), userMapping));
        }
        // With no assigner, the user mapping already done above is kept and the activity is
        // returned as it is.
        if (approvalAssigned.getAssigner() == null) {
            return approvalAssigned;
        }
        approvalAssigned
                .getAssigner()
                .setAccountId(getAccountUserId(approvalAssigned.getAssigner().getServerId(), userMapping));
        return approvalAssigned;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }
        return activity instanceof ApprovalAssigned;
    }
}
