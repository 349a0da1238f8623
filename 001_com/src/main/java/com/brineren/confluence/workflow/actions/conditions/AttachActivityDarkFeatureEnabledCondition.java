/*
 * Shows a Confluence web item only when the dark feature com.brineren.activity.attach is switched
 * on for all users.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.sal.api.features.DarkFeatureManager;

public class AttachActivityDarkFeatureEnabledCondition extends BaseConfluenceCondition {
    private final DarkFeatureManager darkFeatureManager;

    public AttachActivityDarkFeatureEnabledCondition(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // An empty result from the feature manager counts as off, so the item stays hidden unless
        // the feature is set.
        return darkFeatureManager.isEnabledForAllUsers("com.brineren.activity.attach").orElse(false);
    }
}
