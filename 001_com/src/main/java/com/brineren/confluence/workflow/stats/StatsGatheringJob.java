/*
 * Scheduled job that, when statistics are enabled, builds a map of usage facts inside a
 * transaction and pushes it to WorkflowStatisticsManager, where popSystemStats later hands it out.
 * The map holds the license type and user count, a band for the share of spaces with at least one
 * active workflow, the installed status of each TrackedPluginsEnum plugin, the plugin and
 * Confluence versions, and a dark-feature list. With stats disabled, the job reports success
 * without gathering anything.
 */
package com.brineren.confluence.workflow.stats;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component( "workflowStatsGatherJob" )
public class StatsGatheringJob implements JobRunner {

  private static final Logger log = LoggerFactory.getLogger(StatsGatheringJob.class);

  private final TransactionTemplate transactionTemplate;
  private final WorkflowStatisticsManager workflowStatisticsManager;
  private final SpaceManager spaceManager;
  private final WorkflowService workflowService;
  private final PluginAccessor pluginAccessor;
  private final WorkflowConfigurationManager workflowConfigurationManager;

  /**
   * These constants are the keys of the stat map; the USAGE_ values below are the possible values
   * stored under STAT_SPACE_USAGE.
   */
  public static final String STAT_SPACE_USAGE = "workflowStatsSpaceUsage";
  public static final String STAT_LICENSE_TYPE = "workflowStatsLicenseType";
  public static final String STAT_LICENSE_SIZE = "workflowStatsLicenseSize";
  public static final String STAT_WORKFLOWS_VERSION = "workflowStatsWorkflowsVersion";
  public static final String STAT_CONFLUENCE_VERSION = "workflowStatsConfluenceVersion";
  public static final String STAT_TRACKED_PLUGINS = "workflowStatsInstalledPlugins";
  public static final String STAT_DARK_FEATURES = "workflowDarkFeaturesEnabled";

  public static final String USAGE_NONE = "none";
  public static final String USAGE_LOW = "low";
  public static final String USAGE_MODERATE = "moderate";
  public static final String USAGE_MEDIUM = "medium";
  public static final String USAGE_HIGH = "high";
  public static final String USAGE_DEDICATED = "dedicated";

  public StatsGatheringJob(@ComponentImport TransactionTemplate transactionTemplate, WorkflowStatisticsManager workflowStatisticsManager,
                           @ComponentImport SpaceManager spaceManager, WorkflowService workflowService,
                           @ComponentImport PluginAccessor pluginAccessor, WorkflowConfigurationManager workflowConfigurationManager) {
    this.transactionTemplate = transactionTemplate;
    this.workflowStatisticsManager = workflowStatisticsManager;
    this.spaceManager = spaceManager;
    this.workflowService = workflowService;
    this.pluginAccessor = pluginAccessor;
    this.workflowConfigurationManager = workflowConfigurationManager;
  }

  @Override
  public JobRunnerResponse runJob(JobRunnerRequest request) {
    if (log.isDebugEnabled()) log.debug("StatsGatheringJob starting");
    try {
      PluginContainerManager.autowireComponent(this);
      // When stats are disabled, control skips the transaction and falls through to the success
      // response at the end.
      if (workflowStatisticsManager.isStatsEnabled()) {
        return transactionTemplate.execute(() -> {
          // Cancellation is checked once, before gathering starts; a request that arrives during
          // gathering is not seen.
          if (request.isCancellationRequested()) {
            return JobRunnerResponse.aborted("Job cancelled.");
          } else {
            Map<String, String> statFields = getStatFields();
            workflowStatisticsManager.pushSystemStats(statFields);
            return JobRunnerResponse.success("Job finished successfully.");
          }
        });
      }
    } catch (Exception | Error e) {
      log.error("", e);
      return JobRunnerResponse.failed("Job failed.");
    }
    return JobRunnerResponse.success("Job finished successfully.");
  }

  protected Map<String, String> getStatFields() {
    if (log.isInfoEnabled()) log.info("Generating Workflow System Statistics");
    Map<String, String> statFields = new HashMap<>();
    LicenseManager licenseManager = LicenseManager.getInstance();
    // get the Confluence license information and values
    License license = licenseManager.getLicense("CONF");
    if (license != null) {
      int licensedUsers = license.getUsers();
      String licenseType = license.getLicenseType().getNewLicenseTypeName();

      // Add license information to the stat fields
      statFields.put(STAT_LICENSE_TYPE, licenseType);
      // The user count is stored as a decimal string, for example 500 becomes "500".
      statFields.put(STAT_LICENSE_SIZE, "" + licensedUsers);
    }

    List<Space> spaces = spaceManager.getAllSpaces();

    int spaceWorkflowCount = 0;
    for (Space space : spaces) {
      // Null entries are skipped here but still count toward the total used below.
      if (space != null) {
        List<com.brineren.workflow.model.Workflow> workflows = workflowService.getWorkflows(space.getKey());
        for (Workflow workflow : workflows) {
          if (workflow.isActive()) {
            spaceWorkflowCount++;
            break; //one workflow is enough to count a space as workflow one
          }
        }
      }

    }
    // Classify the share of spaces with an active workflow
    String usageDescription;
    // The space list is fetched a second time for the total. Because the total is a double, the
    // division is done in floating point. With zero spaces, 0 / 0.0 is NaN, every comparison below
    // is false, and the band is "none".
    double spaceTotalCount = spaceManager.getAllSpaces().size();
    double usagePercent = spaceWorkflowCount / spaceTotalCount;
    // Thresholds are lower bounds checked from the highest down. For example, 3 of 10 spaces gives
    // 0.3, which is "medium", and 1 of 20 gives 0.05, which is "low".
    if (usagePercent >= 0.8) {
      usageDescription = USAGE_DEDICATED;
    } else if (usagePercent >= 0.5) {
      usageDescription = USAGE_HIGH;
    } else if (usagePercent >= 0.3) {
      usageDescription = USAGE_MEDIUM;
    } else if (usagePercent >= 0.1) {
      usageDescription = USAGE_MODERATE;
    } else if (usagePercent > 0.0) {
      usageDescription = USAGE_LOW;
    } else {
      usageDescription = USAGE_NONE;
    }
    statFields.put(STAT_SPACE_USAGE, usageDescription);

    // Report whether each tracked plugin is installed
    List<String> installedPluginsList = new ArrayList<>();
    for (TrackedPluginsEnum plugin : TrackedPluginsEnum.values()) {
      // Each plugin becomes a JSON string holding its statParam and "Installed" or "Not
      // Installed". If building it fails, the error is logged and the partly filled object is
      // still added.
      JSONObject installedPluginJSON = new JSONObject();
      try {
        installedPluginJSON.put("statParam", plugin.getStatParam());
        installedPluginJSON.put("isInstalled", checkIfPluginInstalled(plugin.getKey()));
      }catch (Exception e) {
        log.error("", e);
      } catch (Error e) {
        log.error("", e);
      }
      installedPluginsList.add(installedPluginJSON.toString());
    }
    // List.toString joins the JSON strings into one value of the form "[{...}, {...}]", in enum
    // declaration order.
    statFields.put(STAT_TRACKED_PLUGINS, installedPluginsList.toString());

    // set plugin version and confluence version
    String workflowsVersion = workflowConfigurationManager.getConfiguration().getPluginVersion();
    String confluenceVersion = GeneralUtil.getVersionNumber();

    statFields.put(STAT_WORKFLOWS_VERSION, workflowsVersion);
    statFields.put(STAT_CONFLUENCE_VERSION, confluenceVersion);

    statFields.put(STAT_DARK_FEATURES, getDarkFeatureStatList());

    if (log.isDebugEnabled()) {
      log.debug("Workflow stats: " + statFields);
      log.debug("Workflow System Statistics Generation Complete");
    }
    return statFields;
  }

  /*
  Gather dark feature stats. Currently returns a list holding a single empty JSON object.
   */
  protected String getDarkFeatureStatList() {
    List<String> darkFeaturesList = new ArrayList<>();
            JSONObject installedPluginJSON = new JSONObject();
            darkFeaturesList.add(installedPluginJSON.toString());
    // Serialising through List.toString gives the string "[{}]".
    return darkFeaturesList.toString();
  }

  public String checkIfPluginInstalled(String pluginKey) {
    String pluginIsInstalled = "Not Installed";
    // Any plugin that PluginAccessor returns counts as installed; whether it is enabled is not
    // checked.
    if (pluginAccessor.getPlugin(pluginKey) != null)
      pluginIsInstalled="Installed";
    return pluginIsInstalled;
  }

}
