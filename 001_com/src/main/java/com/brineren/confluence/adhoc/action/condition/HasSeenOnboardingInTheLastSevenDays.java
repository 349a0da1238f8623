/*
 * Decides whether to display an onboarding-related web item. It answers false whenever onboarding
 * is switched off in the workflow configuration. Otherwise it passes the current user's recorded
 * seen-date string to an injected verification rule, whose result decides.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.onboard.OnboardingManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rules.validation.VerificationRule;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public class HasSeenOnboardingInTheLastSevenDays extends AbstractPageWorkflowCondition {
	/**
	 * Injected rule that judges the seen-date string; the seven-day window lives in whatever
	 * implementation is supplied, not in this class.
	 */
	private VerificationRule<String> isInSevenDaysPeriod;
	private OnboardingManager onboardingManager;

	public HasSeenOnboardingInTheLastSevenDays(WorkflowContainerManager workflowContainerManager,
											   AdhocWorkflowManager adhocWorkflowManager,
											   WorkflowConfigurationManager workflowConfigurationManager,
											   WorkflowPermissionManager workflowPermissionManager,
											   VerificationRule<String> isInSevenDaysPeriod,
											   OnboardingManager onboardingManager) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.isInSevenDaysPeriod = isInSevenDaysPeriod;
		this.onboardingManager = onboardingManager;
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		// The configuration flag is checked first, so the onboarding lookup and the rule run only
		// when onboarding is enabled.
		boolean onboardEnabled = workflowConfigurationManager.isOnboardEnabled();
		if (onboardEnabled) {
			ConfluenceUser user = AuthenticatedUserThreadLocal.get();
			// The date is fetched as a string for the user bound to the current request thread and
			// handed to the rule unparsed.
			String seenDate = onboardingManager.getSeenDate(user);
			return isInSevenDaysPeriod.validate(seenDate);
		}
		return false;
	}

}
