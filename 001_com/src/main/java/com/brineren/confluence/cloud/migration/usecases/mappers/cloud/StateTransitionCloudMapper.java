/*
 * Resolves the cloud account id for the user on a state-transition activity and writes it back
 * onto that user, then returns the same activity object. shouldApply accepts only StateTransition
 * instances.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.state.StateTransition;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import java.util.Map;

public class StateTransitionCloudMapper extends ActivityCloudUserMapper {

    public StateTransitionCloudMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        super(workflowsFeatureManager);
    }

    @Override
    public StateTransition map(Activity activity, Map<String, String> userMapping) {
        StateTransition stateTransition = (StateTransition) activity;
        // Precondition: the transition carries a user. getUser() is dereferenced directly, so a
        // missing user raises NullPointerException.
        stateTransition
                .getUser()
                .setAccountId(getAccountUserId(stateTransition.getUser().getServerId(), userMapping));
        return stateTransition;
    }

    @Override
    public boolean shouldApply(Activity activity) {
        if (activity == null) {
            return false;
        }
        return activity instanceof StateTransition;
    }
}
