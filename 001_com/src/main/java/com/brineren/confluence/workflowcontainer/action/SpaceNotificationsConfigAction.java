/*
 * Space-admin page for per-space notification modes. It extends the space configuration action and
 * so inherits its permission checks and preloaded fields. saveSpaceNotificationsMode stores one
 * SpaceNotifications mode per notification type from the submitted fields and leaves a success
 * marker in the HTTP session. The next execute turns that marker into a one-time action message
 * and removes it. The view builds its selects from getNotificationTypeList,
 * getSpaceNotificationsModeList and getSpaceNotificationsMode, all keyed by notification type
 * name, and the Slack type is saved only when isSlackAppEnabled is true.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.core.util.PairType;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.adhoc.notification.SlackNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;

import java.util.List;

import javax.servlet.http.HttpSession;

public class SpaceNotificationsConfigAction extends SpaceConfigurationAction {
	/**
	 * Serves both as the session attribute name and as the i18n key of the message shown after a
	 * save.
	 */
	private static final String CONFIG_SUCCESS_KEY = "brineren.awp.space.workflows.notification.config.success";

	private WorkflowNotificationConfigManager workflowNotificationConfigManager;
	private SlackNotificationConfigManager slackNotificationConfigManager;

	/**
	 * One submitted mode name per notification type, each expected to be the name of a
	 * SpaceNotifications.Mode constant.
	 */
	private String spaceNotificationsModetaskAssigned;
	private String spaceNotificationsModetaskPageWatcher;
	private String spaceNotificationsModeapprovalAssigned;
	private String spaceNotificationsModestateExpired;
	private String spaceNotificationsModereadConfirmation;
	private String spaceNotificationsModeslackNotification;

	@Override
	public String execute() throws Exception {
		// The parent fills draftView, resetApproval and the license message for this page, and its
		// return value is ignored.
		super.execute();
		HttpSession session = getCurrentRequest().getSession();
		// Checking for null first avoids calling equals on a missing attribute. Removing the
		// attribute makes the message appear only on the first render after a save.
		if (session.getAttribute(CONFIG_SUCCESS_KEY) != null && session.getAttribute(CONFIG_SUCCESS_KEY).equals("success")) {
			addActionMessage(getText(CONFIG_SUCCESS_KEY));
			session.removeAttribute(CONFIG_SUCCESS_KEY);
		}
		return "success";
	}

	@ReadOnlyAccessBlocked
	public String saveSpaceNotificationsMode() {

		// Mode.valueOf throws on a null or unknown name. That stops the save part-way, with
		// earlier types already stored and no success marker set.
		this.workflowNotificationConfigManager.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.TASK_ASSIGNMENT, SpaceNotifications.Mode.valueOf(spaceNotificationsModetaskAssigned)), this.getSpaceKey());
		this.workflowNotificationConfigManager.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.TASK_PAGEWATCHER, SpaceNotifications.Mode.valueOf(spaceNotificationsModetaskPageWatcher)), this.getSpaceKey());
		this.workflowNotificationConfigManager.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.APPROVAL_ASSIGNMENT, SpaceNotifications.Mode.valueOf(spaceNotificationsModeapprovalAssigned)), this.getSpaceKey());
		this.workflowNotificationConfigManager.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.STATE_EXPIRED, SpaceNotifications.Mode.valueOf(spaceNotificationsModestateExpired)), this.getSpaceKey());
		this.workflowNotificationConfigManager.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.READ_CONFIRMATION, SpaceNotifications.Mode.valueOf(spaceNotificationsModereadConfirmation)), this.getSpaceKey());

		// When the check is false the Slack field is not read at all, so a missing value cannot
		// make valueOf throw.
		if(isSlackAppEnabled()) {
			this.workflowNotificationConfigManager.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.SLACK_NOTIFICATION, SpaceNotifications.Mode.valueOf(spaceNotificationsModeslackNotification)), this.getSpaceKey());
		}

		// Set only after every write has completed, so the marker means the whole save went
		// through.
		getCurrentRequest().getSession().setAttribute(CONFIG_SUCCESS_KEY, "success");
		return "success";
	}

	/**
	 * Notification type names in the same order as the saves above, with Slack last.
	 */
	public List<String> getNotificationTypeList() {
		return List.of(
				NotificationType.TASK_ASSIGNMENT.getName(),
				NotificationType.TASK_PAGEWATCHER.getName(),
				NotificationType.APPROVAL_ASSIGNMENT.getName(),
				NotificationType.STATE_EXPIRED.getName(),
				NotificationType.READ_CONFIRMATION.getName(),
				NotificationType.SLACK_NOTIFICATION.getName()
		);
	}

	public List<PairType> getSpaceNotificationsModeList(String type) {
		// The DEFAULT label embeds whether this type is enabled globally, so the select shows what
		// DEFAULT would inherit.
		String notificationConfig = this.workflowNotificationConfigManager.isNotificationEnabled(NotificationType.getByName(type)) ?
				getText("com.brineren.notification.config.enabled") :
				getText("com.brineren.notification.config.disabled");

		return List.of(
				new PairType(SpaceNotifications.Mode.DEFAULT, getText(SpaceNotifications.Mode.DEFAULT.getKey(), new String[] {notificationConfig})),
				new PairType(SpaceNotifications.Mode.ENABLED, getText(SpaceNotifications.Mode.ENABLED.getKey())),
				new PairType(SpaceNotifications.Mode.DISABLED, getText(SpaceNotifications.Mode.DISABLED.getKey()))
		);
	}

	public String getSpaceNotificationsMode(String type) {
		SpaceNotifications.Mode mode = this.workflowNotificationConfigManager.getSpaceNotificationsMode(this.getSpaceKey(), NotificationType.getByName(type));
		// Returns the constant's name, which lets the view preselect the matching option.
		return mode.name();
	}

	public boolean isSlackAppEnabled() {
		return this.slackNotificationConfigManager.isNextupPluginEnabled();
	}

	public boolean isSlackAppDisabled() {
		return !isSlackAppEnabled();
	}

	public String getDocoUrl() {
		return "https://docs.example/doc/spacenotifications";
	}

	@ParameterSafe
	public void setSpaceNotificationsModetaskAssigned(String spaceNotificationsModetaskAssigned) {
		this.spaceNotificationsModetaskAssigned = spaceNotificationsModetaskAssigned;
	}

	@ParameterSafe
	public void setSpaceNotificationsModetaskPageWatcher(String spaceNotificationsModetaskPageWatcher) {
		this.spaceNotificationsModetaskPageWatcher = spaceNotificationsModetaskPageWatcher;
	}

	@ParameterSafe
	public void setSpaceNotificationsModeapprovalAssigned(String spaceNotificationsModeapprovalAssigned) {
		this.spaceNotificationsModeapprovalAssigned = spaceNotificationsModeapprovalAssigned;
	}

	@ParameterSafe
	public void setSpaceNotificationsModestateExpired(String spaceNotificationsModestateExpired) {
		this.spaceNotificationsModestateExpired = spaceNotificationsModestateExpired;
	}

	@ParameterSafe
	public void setSpaceNotificationsModereadConfirmation(String spaceNotificationsModereadConfirmation) {
		this.spaceNotificationsModereadConfirmation = spaceNotificationsModereadConfirmation;
	}

	@ParameterSafe
	public void setSpaceNotificationsModeslackNotification(String spaceNotificationsModeslackNotification) {
		this.spaceNotificationsModeslackNotification = spaceNotificationsModeslackNotification;
	}

	public void setWorkflowNotificationConfigManager(WorkflowNotificationConfigManager workflowNotificationConfigManager) {
		this.workflowNotificationConfigManager = workflowNotificationConfigManager;
	}

	public void setSlackNotificationConfigManager(SlackNotificationConfigManager slackNotificationConfigManager) {
		this.slackNotificationConfigManager = slackNotificationConfigManager;
	}

}
