/*
 * Web condition that shows the onboarding top bar only inside a space: a user must be logged in,
 * the top bar must be enabled in workflow configuration and the context must carry a space.
 */
package com.brineren.confluence.onboard.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Map;

public class OnboardTopBarSpaceContextVisibilityCondition implements Condition {
    private final WorkflowConfigurationManager workflowConfigurationManager;

    public OnboardTopBarSpaceContextVisibilityCondition(WorkflowConfigurationManager workflowConfigurationManager){
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void init(Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Checks short-circuit left to right, so configuration is never read for anonymous users;
        // only the space test differs from the no-space condition.
        return AuthenticatedUserThreadLocal.get() != null && workflowConfigurationManager.isOnboardTopBarEnabled() && context.get("space") != null;
    }
}
