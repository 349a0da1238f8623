/*
 * Copies an activity's server target into a new cloud target whose id comes from the mapping and
 * whose version stays the server version.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;

import java.util.Map;

/**
 * A use case that populates the {@link com.brineren.confluence.cloud.migration.entity.domain.activity.Activity} object
 * with the Cloud Content Ids.
 */
public class ContentIdPopulationUseCase implements CloudPopulationData<Activity> {

    @Override
    public Activity populateCloudData(Activity activity, Map<String, String> contentMapping) {
        String serverContentId = activity.getServerTarget().getTargetId();
        // When the server content id has no entry, the activity comes back unchanged, with no new
        // cloud target set.
        if (contentMapping.containsKey(serverContentId)) {
            Target cloudTarget = new Target();
            cloudTarget.setTargetId(contentMapping.get(serverContentId));
            cloudTarget.setTargetVersion(activity.getServerTarget().getTargetVersion());
            activity.setCloudTarget(cloudTarget);
        }
        return activity;
    }
}
