package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.Map;

/**
 * A use case that populates the {@link com.brineren.confluence.cloud.migration.entity.domain.activity.Activity} object
 * with the Cloud User Ids.
 */
public class CloudUserIdPopulationUseCase implements CloudPopulationData {

    private final WorkflowsFeatureManager workflowsFeatureManager;

    public CloudUserIdPopulationUseCase(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public static final String USER_KEY_PREFIX = "confluence.userkey/";


    /**
     *  Maps a Server UserId to a Cloud UserId
     * @param activity activity to map
     * @param contentMapping server user keys mapped to cloud user ids
     * @return Activity with mapped cloud user id
     */
    @Override
    public Activity populateCloudData(Activity activity, Map<String, String> contentMapping) {
        // Sets the cloud id on the given activity's performer and returns that same activity.
        // Every server id ends up with some cloud id.
        String serverId  = activity.getAction().getPerformer().getServerId();
        // Mapping keys carry the user-key prefix, so server id "abc" is looked up as
        // "confluence.userkey/abc".
        if (contentMapping.containsKey(USER_KEY_PREFIX + serverId)) {
            activity.getAction().getPerformer().setCloudId(contentMapping.get(USER_KEY_PREFIX + serverId));
        }
        else {
            // For unmapped ids: a workflows user gets the plugin key, the anonymous marker is
            // kept, and any other id is marked as deleted.
            if (WorkflowsFeatureManagerImpl.isWorkflowsUser(serverId)){
                activity.getAction().getPerformer().setCloudId(workflowsFeatureManager.getPluginKey());
            }
            else if ("com.brineren.anonymous".equals(serverId)) {
                activity.getAction().getPerformer().setCloudId("com.brineren.anonymous");
            }
            else {
                activity.getAction().getPerformer().setCloudId("com.brineren.deleted");
            }
        }
        return activity;
    }
}
