/*
 * Lets a user view and change whether workflow events on watched pages notify them in-app. doView
 * switches off edit mode, and doInput shows the form. The form binds its checkbox through the
 * setter, and doUpdate writes that value for the authenticated user through the settings manager.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;

public class UserProfileWorkflowSettingsAction extends AbstractUserProfileAction {

	protected WorkflowUserSettingsManager workflowUserSettingsManager;
	boolean workflowWatchingInAppNotifications;
	boolean editMode = true;

	public String doView() {
		editMode = false;
		return SUCCESS;
	}

	@ReadOnlyAccessBlocked
	public String doInput() {
		return SUCCESS;
	}

	@ReadOnlyAccessBlocked
	public String doUpdate() {
		workflowUserSettingsManager.setInAppNotifyWatchedPages(getAuthenticatedUser(), workflowWatchingInAppNotifications);
		return SUCCESS;
	}
	
	public boolean isWorkflowWatchingInAppNotifications() {
		// Reads the stored setting rather than the bound field, so the page shows what was saved,
		// not what was submitted.
		return workflowUserSettingsManager.isInAppNotifyWatchedPages(getAuthenticatedUser());
	}

	public void setWorkflowWatchingInAppNotifications(
			boolean workflowWatchingInAppNotifications) {
		this.workflowWatchingInAppNotifications = workflowWatchingInAppNotifications;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setWorkflowUserSettingsManager(WorkflowUserSettingsManager workflowUserSettingsManager) {
		this.workflowUserSettingsManager = workflowUserSettingsManager;
	}

}
