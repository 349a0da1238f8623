/*
 * Sets the cloud account id of the user attached to a due-date state activity. When there is no
 * user, it returns early with the activity unchanged. Otherwise the activity is modified in place
 * and the same object is returned.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.state.StateDueDate;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Map;

public class StateDueDateCloudMapper extends ActivityCloudUserMapper {

    public StateDueDateCloudMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        super(workflowsFeatureManager);
    }

    @Override
    public StateDueDate map(Activity activity, Map<String, String> userMapping) {
        StateDueDate stateDueDate = (StateDueDate) activity;
        if (stateDueDate.getUser() == null) {
            return stateDueDate;
        }
        // The server id stays on the user and only its account id is overwritten, so any earlier
        // account id is replaced.
        stateDueDate
                .getUser()
                .setAccountId(getAccountUserId(stateDueDate.getUser().getServerId(), userMapping));
        return stateDueDate;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }
        return activity instanceof StateDueDate;
    }
}
