/*
 * Applies the same user-and-assigner mapping to approval-unassigned activities. Each reference
 * that is present gets its cloud account id from the shared lookup, and the given activity is
 * mutated and returned. shouldApply restricts use to ApprovalUnassigned instances and returns
 * false for a null activity.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalUnassigned;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Map;

public class ApprovalUnassignedCloudMapper extends ActivityCloudUserMapper {

    public ApprovalUnassignedCloudMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        super(workflowsFeatureManager);
    }

    @Override
    public ApprovalUnassigned map(Activity activity, Map<String, String> userMapping) {
        // The cast assumes shouldApply has already accepted this activity; any other type fails
        // with ClassCastException.
        ApprovalUnassigned approvalUnassigned = (ApprovalUnassigned) activity;
        // A missing user is skipped, and the assigner is still mapped when present.
        if (approvalUnassigned.getUser() != null) {
            approvalUnassigned
                    .getUser()
                    .setAccountId(getAccountUserId(approvalUnassigned.getUser().getServerId(), userMapping));
        }
        if (approvalUnassigned.getAssigner() == null) {
            return approvalUnassigned;
        }
        // An empty server id on the assigner yields an empty account id rather than the
        // deleted-user id.
        approvalUnassigned
                .getAssigner()
                .setAccountId(getAccountUserId(approvalUnassigned.getAssigner().getServerId(), userMapping));
        return approvalUnassigned;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }
        return activity instanceof ApprovalUnassigned;
    }
}
