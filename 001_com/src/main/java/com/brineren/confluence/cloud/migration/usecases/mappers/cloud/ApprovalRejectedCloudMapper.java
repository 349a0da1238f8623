/*
 * Resolves the cloud account id for the user recorded on an approval-rejected activity and skips
 * activities that carry no user. The activity object is updated in place and returned, and
 * shouldApply limits this mapper to ApprovalRejected instances.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalRejected;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Map;

public class ApprovalRejectedCloudMapper extends ActivityCloudUserMapper {

    public ApprovalRejectedCloudMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        super(workflowsFeatureManager);
    }

    @Override
    public ApprovalRejected map(Activity activity, Map<String, String> userMapping) {
        ApprovalRejected approvalRejected = (ApprovalRejected) activity;
        if (approvalRejected.getUser() == null) {
            return approvalRejected;
        }
        // Example: a server id that is absent from the mapping and is neither a workflows user nor
        // anonymous ends up as the deleted-user account id.
        approvalRejected
                .getUser()
                .setAccountId(getAccountUserId(approvalRejected.getUser().getServerId(), userMapping));
        return approvalRejected;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }
        return activity instanceof ApprovalRejected;
    }
}
