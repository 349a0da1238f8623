/*
 * Base for mappers that rewrite the user references inside one kind of migration activity,
 * replacing each server user id with a cloud account id. Subclasses choose their activity type in
 * shouldApply and set account ids in map. Both steps resolve ids through the shared
 * getAccountUserId lookup.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.cloud;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.Map;

public abstract class ActivityCloudUserMapper {

    private final WorkflowsFeatureManager workflowsFeatureManager;

    public ActivityCloudUserMapper(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public abstract Activity map(Activity activity, Map<String, String> userMapping);

    public abstract boolean shouldApply(Activity activity);

    /**
     * The order of checks matters. An explicit mapping entry wins over the workflows check, and
     * any id that matches nothing falls back to the deleted-user id. A null or empty server id
     * returns an empty string instead of a fallback.
     */
    protected String getAccountUserId(String serverId, Map<String, String> userMapping) {
        if (serverId == null || serverId.isEmpty()) {
            return "";
        }
        if (userMapping.containsKey(MigrationNamesSpaces.USERS_KEY_PREFIX + serverId)) {
            return userMapping.get(MigrationNamesSpaces.USERS_KEY_PREFIX + serverId);
        } else if (WorkflowsFeatureManagerImpl.isWorkflowsUser(serverId)) {
            return workflowsFeatureManager.getPluginKey();
        } else if ("com.brineren.anonymous".equals(serverId)) {
            // the anonymous user is a special case hence do not map it to a generic deleted/non-existing user
            return "com.brineren.anonymous";
        } else {
            return "com.brineren.deleted";
        }
    }
}
