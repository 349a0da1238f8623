/*
 * Web condition that shows the onboarding top bar only outside a space: a user must be logged in,
 * the top bar must be enabled in workflow configuration and the context must hold no space.
 */
package com.brineren.confluence.onboard.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Map;

public class OnboardTopBarVisibilityCondition implements Condition {
    private final WorkflowConfigurationManager workflowConfigurationManager;

    public OnboardTopBarVisibilityCondition(WorkflowConfigurationManager workflowConfigurationManager){
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void init(Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Checks short-circuit left to right, so configuration is never read for anonymous users;
        // only the space test differs from the in-space condition.
        return AuthenticatedUserThreadLocal.get() != null && workflowConfigurationManager.isOnboardTopBarEnabled() && context.get("space") == null;
    }
}
