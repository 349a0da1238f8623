/*
 * Holds a snapshot of global app settings as one value object that implements SupportData and
 * reports a fixed label and file name. Lombok builds it through a builder and generates getters,
 * toString and equals/hashCode from the fields. All fields but one are final, so an instance is
 * fixed once built.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Properties;

@Getter
@Builder
@ToString
@EqualsAndHashCode
public class GlobalConfigurationData implements SupportData {

    /**
     * Constant label for this data kind; it is a method, not a field, so it takes no part in the
     * generated equals, hashCode or toString.
     */
    @Override
    public String getLogClassName() {
        return "global configuration";
    }

    /**
     * Same file name for every instance, whatever the field values.
     */
    @Override
    public String getFilename() {
        return "global_configuration.txt";
    }

    /**
     * Settings are kept as strings, numeric ones such as cache sizes and batch sizes included, so
     * nothing here parses or range-checks them.
     */
    private final String confluenceVersion;
    private final Properties brinerenAppsVersions;
    private final Properties disabledModules;
    private final String activityDraftVisibility;
    private final String defaultTaskMode;
    private final String stateTasksBehaviour;
    private final String approvalComment;
    private final String pageUpdateResetApproval;
    private final String publishedViewMacroTransform;
    private final String onBoarding;
    private final String onBoardingTopBar;
    private final String usageStatistics;
    private final String workflowTranslator;
    private final String impersonatorsUserGroup;
    private final String actionsMenu;
    private final String spaceWorkflowsCacheSize;
    private final String globalWorkflowsCacheSize;
    private final String globalWorkflowsNamesCacheSize;
    private final String maxEvents;
    private final String timeThreshold;
    private final String emailAnyAddress;
    private final String pageApprovalRestricted;
    /**
     * Only field with a setter, so it can be replaced after build; since equals and hashCode
     * include it, replacing it changes both.
     */
    @Setter private List<String> pageApprovalRestrictedList;
    private final String spaceWorkflowRestricted;
    /**
     * Unlike the list above, this one is fixed at build time.
     */
    private final List<String> spaceWorkflowRestrictedList;
    private final String workflowImporterGroup;
    private final String eSignature;
    private final String userSearch;
    private final String populateProperties;
    private final String expirationJobBatchSize;
    private final String maxHandledUsers;
    private final String maxAllowedApproversToShow;
    private final String slackNotifications;
    private final String taskAssigneeNotifications;
    private final String taskPageWatchersNotifications;
    private final String approvalAssigneeNotifications;
    private final String stateExpiredNotification;
    private final String readConfirmationNotification;
    private final List<String> enabledDarkFeatures;
    private final String documentActionsDashboard;
    private final String migrationDataStorage;
}
