/*
 * Shows a web item only when the dark feature with the fixed key is enabled for all users; an
 * empty Optional from the dark feature manager counts as off.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.sal.api.features.DarkFeatureManager;

public class ExportActivityAndMetadataDarkFeatureEnabledCondition extends BaseConfluenceCondition
{
    private final DarkFeatureManager darkFeatureManager;

    public ExportActivityAndMetadataDarkFeatureEnabledCondition(DarkFeatureManager darkFeatureManager)
    {
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context)
    {
        // orElse(false) hides the item whenever the manager returns no value.
        return darkFeatureManager.isEnabledForAllUsers("com.brineren.attach.activity.and.metadata").orElse(false);
    }
}
