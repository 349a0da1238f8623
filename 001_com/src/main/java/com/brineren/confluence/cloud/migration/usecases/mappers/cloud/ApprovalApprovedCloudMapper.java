/*
 * Sets the cloud account id on the single user of an approval-approved activity and leaves
 * activities without a user untouched. The activity is changed in place and the same instance is
 * returned, so callers see the update through either reference.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalApproved;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalApprovedCloudMapper extends ActivityCloudUserMapper {

    private static final Logger log = LoggerFactory.getLogger(ApprovalApprovedCloudMapper.class);

    public ApprovalApprovedCloudMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        super(workflowsFeatureManager);
    }

    @Override
    public ApprovalApproved map(Activity activity, Map<String, String> userMapping) {
        // The cast is unchecked, so any other activity type throws ClassCastException. Pair this
        // with shouldApply, which returns true only for ApprovalApproved.
        ApprovalApproved approvalApproved = (ApprovalApproved) activity;
        if (approvalApproved.getUser() == null) {
            return approvalApproved;
        }
        approvalApproved
                .getUser()
                .setAccountId(getAccountUserId(approvalApproved.getUser().getServerId(), userMapping));
        return approvalApproved;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        // A null activity is rejected explicitly here, though instanceof alone would also return
        // false.
        if (activity == null) {
            return false;
        }
        return activity instanceof ApprovalApproved;
    }
}
