/*
 * Profile-page action whose view method just returns success.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

public class UserProfileWorkflowsAction extends AbstractUserProfileAction {

	public String view()
	{
		return SUCCESS;
	}

}
