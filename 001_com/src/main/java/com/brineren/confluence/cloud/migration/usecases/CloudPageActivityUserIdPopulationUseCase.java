/*
 * Converts every user reference in a workflow state to a cloud id. The state's actor gets an
 * account id while its server id is kept. Each activity is handed to the first mapper in an
 * ordered list that claims it. Approvers are trimmed and then mapped. An id that cannot be mapped
 * falls back to the workflows plugin key, the anonymous marker or the deleted marker.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.ActivityCloudUserMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.ApprovalApprovedCloudMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.ApprovalAssignedCloudMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.ApprovalRejectedCloudMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.ApprovalUnassignedCloudMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.StateDueDateCloudMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.cloud.StateTransitionCloudMapper;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cloudPageActivityUserIdPopulationUseCase")
public class CloudPageActivityUserIdPopulationUseCase implements CloudPopulationData<State> {

    /**
     * Shared with all six mappers and used to supply the plugin key for workflow-owned users.
     */
    private final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Order matters: applyMappers takes the first mapper whose shouldApply is true, so an earlier
     * entry wins when several match.
     */
    private final List<ActivityCloudUserMapper> mappers = new ArrayList<>();

    public CloudPageActivityUserIdPopulationUseCase(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
        mappers.add(new StateTransitionCloudMapper(workflowsFeatureManager));
        mappers.add(new StateDueDateCloudMapper(workflowsFeatureManager));
        mappers.add(new ApprovalAssignedCloudMapper(workflowsFeatureManager));
        mappers.add(new ApprovalUnassignedCloudMapper(workflowsFeatureManager));
        mappers.add(new ApprovalApprovedCloudMapper(workflowsFeatureManager));
        mappers.add(new ApprovalRejectedCloudMapper(workflowsFeatureManager));
    }

    @Override
    public State populateCloudData(State state, Map<String, String> userMapping) {
        Actor user = state.getUser();
        // Without an actor server id nothing is mapped, including the activities and the
        // approvers.
        if (user == null || user.getServerId() == null) {
            log.error("There is no user for the given state {} of content {}", state.getName(), state.getContentId());
            return state;
        }
        // The same actor object is updated, and its server id stays alongside the new account id.
        user.setAccountId(getAccountUserId(user.getServerId(), userMapping));
        state.setUser(user);
        // Activities are mapped before the approvers, each with the same user mapping.
        state.getActivities().forEach(act -> applyMappers(act, userMapping));
        List<String> approvers = state.getApprovers();
        if (approvers != null) {
            List<String> accountIdApprovers = approvers.stream()
                    .map(approver -> getAccountUserId(approver.trim(), userMapping))
                    .collect(Collectors.toList());
            // The mapped list is empty only when the approvers list was empty, in which case the
            // original empty list is left in place.
            if (!accountIdApprovers.isEmpty()) {
                state.setApprovers(accountIdApprovers);
            }
        } else {
            log.debug("There are no approvers for the given state {} of content {}", state.getName(),
                    state.getContentId());
            return state;
        }
        return state;
    }

    /**
     * The result is never the server id itself. For example, an unmapped "jdoe" that is neither a
     * workflows user nor the anonymous marker becomes "com.brineren.deleted".
     */
    private String getAccountUserId(String serverId, Map<String, String> userMapping) {
        if (userMapping.containsKey(MigrationNamesSpaces.USERS_KEY_PREFIX + serverId)) {
            return userMapping.get(MigrationNamesSpaces.USERS_KEY_PREFIX + serverId);
        }
        if (WorkflowsFeatureManagerImpl.isWorkflowsUser(serverId)) {
            return workflowsFeatureManager.getPluginKey();
        }
        if ("com.brineren.anonymous".equals(serverId)) {
            return "com.brineren.anonymous";
        }
        return "com.brineren.deleted";
    }

    private void applyMappers(Activity activity, Map<String, String> userMapping) {
        ActivityCloudUserMapper cloudUserMapper = mappers.stream().filter(mapper -> mapper.shouldApply(activity))
                .findFirst()
                .orElse(null);
        // An activity that no mapper claims keeps its server user ids.
        if (cloudUserMapper == null) {
            return;
        }
        cloudUserMapper.map(activity, userMapping);
    }
}
