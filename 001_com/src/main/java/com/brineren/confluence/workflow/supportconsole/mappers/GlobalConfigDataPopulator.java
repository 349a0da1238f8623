/*
 * Builds the global-configuration part of a support report for a space by reading settings from
 * several configuration managers and plugin metadata each time it is called. The constructor fixes
 * a list of plugin keys. populateForTarget resolves those keys once to the installed plugins and
 * passes that same list to both the version map and the disabled-module map. The space only
 * supplies a key for the space-scoped task and approval settings; everything else is global.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.analytics.AnalyticsManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.GlobalConfigurationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * All fields are set in the constructor and are only read afterwards, so a single instance holds
 * no per-report state.
 */
public class GlobalConfigDataPopulator implements SupportConsoleReportDataPopulator<GlobalConfigurationData, Space> {

    /**
     * Plugin keys checked on every report. The order here sets the order in which plugins are
     * merged, but the resulting Properties do not keep that order.
     */
    private final List<String> comalaApps;
    private final PluginAccessor pluginAccessor;
    private final AnalyticsManager analyticsManager;
    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private final DarkFeatureManager darkFeatureManager;
    private final WorkflowNotificationConfigManager notificationConfigManager;
    private final WorkflowAdvancedConfigurationManager advancedConfigurationManager;
    private final WorkflowConfigurationManager configurationManager;
    private final WorkflowStatisticsManager statisticsManager;

    public GlobalConfigDataPopulator(PluginAccessor pluginAccessor, AnalyticsManager analyticsManager, ESignaturesConfigurationManager eSignaturesConfigurationManager, DarkFeatureManager darkFeatureManager, WorkflowNotificationConfigManager workflowNotificationConfigManager, WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager, WorkflowConfigurationManager configurationManager, WorkflowStatisticsManager statisticsManager) {
        this.pluginAccessor = pluginAccessor;
        this.analyticsManager = analyticsManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.darkFeatureManager = darkFeatureManager;
        this.notificationConfigManager = workflowNotificationConfigManager;
        this.advancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.configurationManager = configurationManager;
        this.statisticsManager = statisticsManager;
        // The list is filled here and never changed afterwards. Adding a key is enough to include
        // that plugin's version and disabled modules in the report, as long as the accessor finds
        // it.
        comalaApps = new ArrayList<>();
        comalaApps.add("com.brineren.workflow");
        comalaApps.add("com.brineren.cloud.approvals");
        comalaApps.add("com.brineren.workflow.approvals");
        comalaApps.add("com.brineren.publishing");
        comalaApps.add("com.brineren.remotepublishing");
        comalaApps.add("com.brineren.adhoccanvas");
        comalaApps.add("com.keinoby.confluence.plugins.share-attachments");
        comalaApps.add("com.brineren.checklists");
        comalaApps.add("org.andya.confluence.plugins.metadata");
        comalaApps.add("com.keinoby.confluence.plugins.leaflet");
        comalaApps.add("com.keinoby.confluence.plugins.yoikee-creator");
    }

    @Override
    public GlobalConfigurationData populateForTarget(Space target) {
        // Resolved once per call so that the version section and the disabled-module section see
        // the same set of plugins.
        List<Plugin> availableComalaPlugins = getAvailableComalaPlugins();
        // The global configuration is read once and reused for the restriction lists, max events
        // and threshold. Arrays.asList below throws if a key array is null.
        final WorkflowConfiguration configuration = configurationManager.getConfiguration();
        // A null target is accepted: spaceKey stays null and is passed as-is to the space-scoped
        // getters for task mode, state tasks and approval reset.
        final String spaceKey = target == null ? null : target.getKey();
        // Values are captured as strings when the report is built. For example, a max-events value
        // of 500 becomes "500" and an enabled flag becomes "true".
        return GlobalConfigurationData.builder()
                .confluenceVersion(GeneralUtil.getVersionNumber())
                .disabledModules(getBrinerenDisabledModules(availableComalaPlugins))
                .brinerenAppsVersions(getAppsVersion(availableComalaPlugins))
                .emailAnyAddress(String.valueOf(configurationManager.isEmailAnyone()))
                .pageApprovalRestricted(String.valueOf(configuration.getPageApprovalsRestricted()))
                .pageApprovalRestrictedList(Arrays.asList(configuration.getPageApprovalsSpaceKeys()))
                .spaceWorkflowRestricted(String.valueOf(configuration.getSpaceWorkflowRestricted()))
                .spaceWorkflowRestrictedList(Arrays.asList(configuration.getSpaceWorkflowSpaceKeys()))
                .workflowImporterGroup(configurationManager.getImportersGroup())
                .onBoarding(String.valueOf(configurationManager.isOnboardEnabled()))
                .usageStatistics(String.valueOf(analyticsManager.isEnabled()))

                .enabledDarkFeatures(getEnabledComalaDarkFeatures())

                .maxEvents(String.valueOf(configuration.getMaxEvents()))
                .timeThreshold(String.valueOf(configuration.getThresholdInSeconds()))

                //E signature settings
                .eSignature(eSignaturesConfigurationManager.getESignaturesCredentials())

                // Default notifications
                .taskAssigneeNotifications(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.TASK_ASSIGNMENT)))
                .taskPageWatchersNotifications(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.TASK_PAGEWATCHER)))
                .approvalAssigneeNotifications(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.APPROVAL_ASSIGNMENT)))
                .stateExpiredNotification(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.STATE_EXPIRED)))
                .readConfirmationNotification(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.READ_CONFIRMATION)))

                // Advanced config
                .maxHandledUsers(String.valueOf(advancedConfigurationManager.getMaxHandledUsers()))
                .maxAllowedApproversToShow(String.valueOf(advancedConfigurationManager.getMaxAllowedApproversToShow()))
                .expirationJobBatchSize(String.valueOf(advancedConfigurationManager.getExpirationJobBatchSize()))
                .populateProperties(String.valueOf(advancedConfigurationManager.getDataExtractorBatchSize()))
                .userSearch(String.valueOf(advancedConfigurationManager.getUserSearchMinCharacters()))

                // Caching options
                .spaceWorkflowsCacheSize(String.valueOf(advancedConfigurationManager.getCacheProductionWorkflows()))
                .globalWorkflowsCacheSize(String.valueOf(advancedConfigurationManager.getCacheGlobalWorkflows()))
                .globalWorkflowsNamesCacheSize(String.valueOf(advancedConfigurationManager.getCacheGlobalWorkflowNames()))

                .activityDraftVisibility(String.valueOf(configurationManager.getHistoryVisibility()))
                .defaultTaskMode(String.valueOf(configurationManager.getTasksMode(spaceKey, false)))
                .stateTasksBehaviour(String.valueOf(configurationManager.getStateTasksMode(spaceKey, false)))
                .approvalComment(String.valueOf(configurationManager.getRequireApprovalComment(false)))
                .pageUpdateResetApproval(String.valueOf(configurationManager.getResetApprovalStatus(spaceKey, false)))
                .publishedViewMacroTransform(String.valueOf(configurationManager.getMacroTransformEnable()))
                .documentActionsDashboard(String.valueOf(configurationManager.isDocumentActionsDashboardEnabled()))
                .migrationDataStorage(String.valueOf(statisticsManager.isMigrationAssessmentEnabled()))
                .build();
    }

    /**
     * Looks up each fixed key through the plugin accessor and drops keys for which it returns
     * null. If none are found, the result is an empty list.
     */
    private List<Plugin> getAvailableComalaPlugins() {
        return comalaApps.stream().map(pluginAccessor::getPlugin)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Maps each plugin's display name to its version string. Each plugin yields a one-entry
     * Properties, and the reduce copies each into the starting Properties and returns it. If two
     * plugins share a name, the later one's version wins. An empty list gives an empty Properties.
     * A null name or version would throw, because Properties rejects null keys and values.
     */
    private Properties getAppsVersion(List<Plugin> availablePlugins) {
        return availablePlugins.stream()
                .map(plugin -> {
                    final Properties properties = new Properties();
                    properties.setProperty(plugin.getName(), plugin.getPluginInformation().getVersion());
                    return properties;
                })
                .reduce(new Properties(), (p1, p2) -> {
                    p1.putAll(p2);
                    return p1;
                });
    }

    /**
     * Maps each plugin's name to a comma-joined list of the complete keys of its disabled modules,
     * keeping only keys that contain the fixed substring. For example, two matching disabled
     * modules give "plugin:moduleA,plugin:moduleB". A plugin with nothing disabled still gets an
     * entry whose value is an empty string, so every resolved plugin appears.
     */
    private Properties getBrinerenDisabledModules(List<Plugin> availablePlugins) {
        return availablePlugins.stream()
                .map(plugin -> {
                    final Properties properties = new Properties();
                    final String disabledModules = plugin.getModuleDescriptors().stream()
                            .filter(moduleDescriptor -> !moduleDescriptor.isEnabled())
                            .map(ModuleDescriptor::getCompleteKey)
                            .filter(disabledModule -> disabledModule.contains("brineren"))
                            .collect(Collectors.joining(","));
                    properties.setProperty(plugin.getName(), disabledModules);
                    return properties;
                })
                .reduce(new Properties(), (p1, p2) -> {
                    p1.putAll(p2);
                    return p1;
                });
    }

    /**
     * Reads only the dark features enabled for all users, not per-user ones, and keeps the keys
     * that contain the fixed substring. If none match, the result is an empty list.
     */
    private List<String> getEnabledComalaDarkFeatures() {
        return darkFeatureManager.getFeaturesEnabledForAllUsers().getFeatureKeys().asList()
                .stream()
                .filter(key -> key.contains("brineren"))
                .collect(Collectors.toList());
    }
}
