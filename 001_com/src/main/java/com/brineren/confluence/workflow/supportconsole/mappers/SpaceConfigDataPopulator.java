/*
 * Summarises a space's workflow configuration for a support console report as display strings.
 * Most settings are read for the space first. When the space value marks "unset" (a DEFAULT enum
 * value, or null for the action menu), a fallback is fetched and wrapped as "Default (value)";
 * otherwise the space value is printed as is. The five notification fields share one helper that
 * applies this rule to each NotificationType. Space parameters become one "name (type) = value"
 * line each, and the default view maps a boolean to LATEST or PUBLISHED.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.SpaceConfigurationData;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component("spaceConfigDataMapper")
public class SpaceConfigDataPopulator implements SupportConsoleReportDataPopulator<SpaceConfigurationData, Space> {
    private final WorkflowConfigurationManager configurationManager;
    private final WorkflowNotificationConfigManager notificationConfigManager;
    private final WorkflowParameterManager workflowParameterManager;

    /**
     * Template for settings the space does not set itself; a fallback of true formats as "Default
     * (true)".
     */
    private final String DEFAULT_SETTING = "Default (%s)";

    public SpaceConfigDataPopulator(
            WorkflowConfigurationManager configurationManager,
            WorkflowNotificationConfigManager workflowNotificationConfigManager,
            WorkflowParameterManager workflowParameterManager) {
        this.configurationManager = configurationManager;
        this.notificationConfigManager = workflowNotificationConfigManager;
        this.workflowParameterManager = workflowParameterManager;
    }

    @Override
    public SpaceConfigurationData populateForTarget(Space target) {
        // Each builder field is filled by one private getter below, and every getter receives the
        // same space.
        return SpaceConfigurationData.builder()
                .workflowActivityAndDraftsVisibility(getSpaceWorkflowActivityAndDraftsVisibilityValue(target))
                .tasksMode(getSpaceTasksMode(target))
                .updateResetApproval(getResetApproval(target))
                .actionsMenu(getActionMenu(target))
                .defaultView(getDefaultView(target))
                .publishedViewMacro(getPublishedViewMacro(target))
                .spaceParameters(getSpaceParameters(target))
                .taskAssigneeNotification(getTaskAssigneeNotification(target))
                .taskPageWatchersNotification(getTaskPageWatchersNotification(target))
                .approvalAssigneeNotification(getApprovalAssigneeNotification(target))
                .stateExpiredNotification(getStateExpiredNotification(target))
                .readConfirmationNotification(getReadConfirmationNotification(target))
                .build();
    }

    /**
     * Here null, not an enum marker, means the space has no value of its own. The getter is called
     * with the space key and false; if that returns null, the no-argument getter supplies the
     * fallback, giving for example "Default (false)". A space value prints as plain "true" or
     * "false".
     */
    private String getActionMenu(Space target) {
        Boolean actionMenuEnabled = configurationManager.getActionMenuEnabled(target.getKey(), false);
        final String spaceActionMenuText;
        if (Objects.nonNull(actionMenuEnabled)) {
            spaceActionMenuText = String.valueOf(actionMenuEnabled);
        } else {
            actionMenuEnabled = configurationManager.getActionMenuEnabled();
            spaceActionMenuText = String.format(DEFAULT_SETTING, actionMenuEnabled);
        }
        return spaceActionMenuText;
    }

    /**
     * The same getter is called first with false. Only when that result equals DEFAULT is it
     * called again with true, and that second result goes inside the Default template.
     */
    private String getSpaceWorkflowActivityAndDraftsVisibilityValue(Space target) {
        WorkflowVisibilityInternal spaceWorkflowVisibility =
                configurationManager.getHistoryVisibility(target.getKey(), false);
        final String spaceText;
        // equals is called on the manager's result, so this branch needs a non-null value from the
        // manager.
        if (spaceWorkflowVisibility.equals(WorkflowVisibilityInternal.DEFAULT)) {
            WorkflowVisibilityInternal workflowVisibility =
                    configurationManager.getHistoryVisibility(target.getKey(), true);
            spaceText = String.format(DEFAULT_SETTING, workflowVisibility);
        } else {
            spaceText = String.valueOf(spaceWorkflowVisibility);
        }
        return spaceText;
    }

    private String getSpaceTasksMode(Space target) {
        // The first read takes the Space object, while the fallback read takes the key and true.
        TasksMode spaceTasksMode = configurationManager.getTasksMode(target);

        final String spaceTasksModeText;

        if (spaceTasksMode.equals(TasksMode.DEFAULT)) {
            TasksMode tasksMode = configurationManager.getTasksMode(target.getKey(), true);
            spaceTasksModeText = String.format(DEFAULT_SETTING, tasksMode);
        } else {
            spaceTasksModeText = String.valueOf(spaceTasksMode);
        }
        return spaceTasksModeText;
    }

    private String getResetApproval(Space target) {
        PageUpdateResetApprovalStatus spaceResetApproval = configurationManager.getResetApprovalStatus(target);

        final String spaceResetApprovalText;

        // Same rule as tasks mode: a DEFAULT space status is replaced by the status read with the
        // key and true, so it shows as "Default (...)".
        if (spaceResetApproval.equals(PageUpdateResetApprovalStatus.DEFAULT)) {
            PageUpdateResetApprovalStatus resetApproval = configurationManager.getResetApprovalStatus(target.getKey(), true);
            spaceResetApprovalText = String.format(DEFAULT_SETTING, resetApproval);
        } else {
            spaceResetApprovalText = String.valueOf(spaceResetApproval);
        }
        return spaceResetApprovalText;
    }

    private String getDefaultView(Space target) {
        // This is a plain boolean with no unset case, so this field never uses the Default
        // template.
        boolean isViewDraftByDefault = configurationManager.isViewDraftByDefault(target);

        final String defaultViewText;

        if (isViewDraftByDefault) {
            defaultViewText = "LATEST";
        } else {
            defaultViewText = "PUBLISHED";
        }
        return defaultViewText;
    }

    private String getPublishedViewMacro(Space target) {
        MacroTransformStatus spacePublishedViewMacro = configurationManager.getMacroTransformStatus(target);

        final String spacePublishedViewMacroText;

        if (spacePublishedViewMacro.equals(MacroTransformStatus.DEFAULT)) {
            // The fallback comes from getMacroTransformEnable, a different getter from the one
            // that read the space value above.
            MacroTransformStatus publishedViewMacro = configurationManager.getMacroTransformEnable(target.getKey(), true);
            spacePublishedViewMacroText = String.format(DEFAULT_SETTING, publishedViewMacro);
        } else {
            spacePublishedViewMacroText = String.valueOf(spacePublishedViewMacro);
        }
        return spacePublishedViewMacroText;
    }

    /**
     * Makes one line per parameter, in the order the manager returns them. For example, a
     * parameter named limit with type TEXT and value 5 becomes "limit (TEXT) = 5". If the manager
     * returns an empty list, this field is empty.
     */
    private List<String> getSpaceParameters(Space target) {
        List<String> spaceParamsTexts = new ArrayList<>();

        List<WorkflowParameter> spaceParams = workflowParameterManager.getSpaceWorkflowsParameters(target.getKey());

        for (WorkflowParameter workflowParameter : spaceParams) {
            final String SPACE_PARAM = "%s (%s) = %s";
            spaceParamsTexts.add(String.format(
                    SPACE_PARAM,
                    workflowParameter.getName(),
                    workflowParameter.getType(),
                    workflowParameter.getValue()));
        }

        return spaceParamsTexts;
    }

    /**
     * Shared by the five notification getters below. A space mode of DEFAULT is replaced by
     * whether that notification type is enabled at all, for example "Default (true)". Any other
     * mode is printed in its String.valueOf form.
     */
    private String getNotificationText(Space target, NotificationType notificationType) {
        final String spaceNotificationText;
        SpaceNotifications.Mode spaceNotification =
                notificationConfigManager.getSpaceNotificationsMode(target.getKey(), notificationType);
        if (spaceNotification.equals(SpaceNotifications.Mode.DEFAULT)) {
            // The fallback is a boolean rather than a mode, so default and explicit entries look
            // different in the report: one shows true or false, the other a mode name.
            boolean isTaskNotificationEnabled = notificationConfigManager.isNotificationEnabled(notificationType);
            spaceNotificationText = String.format(DEFAULT_SETTING, isTaskNotificationEnabled);
        } else {
            spaceNotificationText = String.valueOf(spaceNotification);
        }
        return spaceNotificationText;
    }

    /**
     * Each wrapper fixes one NotificationType, so populateForTarget can fill one builder field per
     * type through the shared helper.
     */
    private String getTaskAssigneeNotification(Space target) {
        return getNotificationText(target, NotificationType.TASK_ASSIGNMENT);
    }

    private String getTaskPageWatchersNotification(Space target) {
        return getNotificationText(target, NotificationType.TASK_PAGEWATCHER);
    }

    private String getApprovalAssigneeNotification(Space target) {
        return getNotificationText(target, NotificationType.APPROVAL_ASSIGNMENT);
    }

    private String getStateExpiredNotification(Space target) {
        return getNotificationText(target, NotificationType.STATE_EXPIRED);
    }

    private String getReadConfirmationNotification(Space target) {
        return getNotificationText(target, NotificationType.READ_CONFIRMATION);
    }
}
