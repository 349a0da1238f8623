/*
 * Reads and writes the workflow app's settings in Bandana key-value storage, spread over the
 * Confluence global context, BrinerenBandanaContext and one context per space. Keyed space getters
 * take a lookup flag: when it is false they return the space's own value or DEFAULT, and when it
 * is true they fall back to the global value and then to a hard-coded default; the Space-typed
 * interface methods delegate to these keyed methods. The global WorkflowConfiguration is stored as
 * XStream XML under a versioned key, and text found only under the older key is migrated when
 * read. The constructor loads license data and the bundled plugin.properties, and getConfiguration
 * copies the resulting version fields onto every configuration it returns.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.documentActions.model.DocumentActionsDashboard;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.tasks.model.StateTasksMode;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;
import com.brineren.confluence.workflowcontainer.model.RequireApprovalComment;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.WorkflowConfigurationService;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.model.WorkflowVisibility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stores workflow settings in Bandana. Global settings live in the Confluence global context,
 * except the approval-comment and page-update reset settings, which use BrinerenBandanaContext.
 * Space settings use one ConfluenceBandanaContext per space. Plain space getters may return
 * DEFAULT, meaning "inherit". The "effective" getters always resolve to a concrete value.
 */
@Component
@ExportAsService
public class WorkflowConfigurationManager implements WorkflowConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(WorkflowConfigurationManager.class);

    // Old plugin key, used to migrate conf to the new version.
    private static final String OLD_WORKFLOW_CONFIG_KEY = "com.brineren.workflow.config";
    /**
     * Current key for the configuration XML. getConfiguration reads it first, and every save
     * writes here.
     */
    private static final String WORKFLOW_CONFIG_KEY = "com.brineren.workflow.config.3.1";
    private static final String WORKFLOW_HISTORY_VISIBILITY = "com.brineren.workflow.config.history.page";
    private static final String WORKFLOW_IMPORTERS_GROUP = "com.brineren.workflow.importers";
    private static final String WORKFLOW_TASKSMODE = "com.brineren.workflow.tasksmode";
    /**
     * The global value is seeded by initStateWorkflowConfiguration during getConfiguration: MOVE
     * when no configuration was stored, RESET otherwise.
     */
    private static final String WORKFLOW_STATETASKMODE = "com.brineren.workflow.tasksinspace";
    private static final String WORKFLOW_DEFAULT_APPROVALWORKFLOW = "com.brineren.workflow.defaultapprovalworkflow";
    /**
     * Stored in BrinerenBandanaContext. An unset key reads as OPTIONAL, because setting OPTIONAL
     * removes it.
     */
    private static final String WORKFLOW_REQUIRE_APPROVAL_COMMENT = "com.brineren.workflow.requireApprovalComment";
    private static final String WORKFLOW_EMAILANYONE = "com.brineren.workflow.emailanyone";
    private static final String WORKFLOW_MACRO_TRANSFORM_ENABLE = "com.brineren.workflow.macrotransformenable";
    /**
     * The global value lives in BrinerenBandanaContext, and space values live in each space's
     * ConfluenceBandanaContext.
     */
    private static final String WORKFLOW_PAGE_UPDATE_APPROVAL_RESET = "com.brineren.workflow.pageupdateapprovalreset";
    private static final String CONFIG_ADMIN_IMPERSONATORS_GROUP_KEY = "com.brineren.workflow.admin.impersonators.group";
    private static final String CONFIG_ACTION_MENU_KEY = "com.brineren.workflow.action.menu";
    /**
     * Property names read from templates/plugin.properties by initMavenConfigurationParams.
     */
    private static final String MAVEN_CONFIG_PLUGIN_KEY = "key";
    private static final String MAVEN_CONFIG_VERSION = "version";
    private static final String VIEW_DRAFT_BY_DEFAULT_KEY = "com.brineren.workflow.config.viewdraft";

    private static final String WORKFLOW_AUDIT_LOGGING = "com.brineren.workflow.config.auditlogging";

    /**
     * Returned by getDefaultApprovalWorkflow when no global default approval workflow is stored.
     */
    private static final String DEFAULT_WORKFLOW_NAME = "Simple approval workflow";
    /**
     * An i18n key, not a group name. comalaI18nBean resolves it to the default importers group.
     */
    private static final String DEFAULT_IMPORTER_GROUP = "approvalsworkflow.configuration.conflenceUsers";
    private static final String WORKFLOW_CONFIG_SNAPSHOTS_CREATION_ENABLE = "com.brineren.workflow.config.snapshots.creation.enable";
    private static final String ONBOARD_ENABLED_KEY = "com.brineren.worflow.onboard.enable";
    private static final String ONBOARD_TOP_BAR_ENABLED_KEY = "com.brineren.workflow.onboard.top.bar.enable";
    private static final String WORKFLOW_TRANSLATOR_ENABLED_KEY = "com.brineren.worflow.translator.enable";
    private static final String DOCUMENT_ACTIONS_DASHBOARD_ENABLED_KEY = "com.brineren.worflow.documentActions.dashboard.enable";

    /**
     * Copied into each default configuration as max events, together with THRESHOLD_IN_SECONDS as
     * the threshold.
     */
    private static final int MAX_REQUESTS = 20;
    private static final int THRESHOLD_IN_SECONDS = 20;
    /**
     * Returned by isViewDraftByDefault outside the Workflows app, whatever the space has stored.
     */
    private static final boolean VIEW_DRAFT_BY_DEFAULT_DEFAULT_VALUE = true;
    /**
     * Returned by isSnapshotsCreationEnabled outside the Workflows app, whatever the space has
     * stored.
     */
    private static final boolean SNAPSHOTS_CREATION_ENABLED_DEFAULT_VALUE = false;

    private final BandanaManager bandanaManager;
    private final GroupManager groupManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final ConfluenceXStreamManager confluenceXStreamManager;
    private final ReadWriteTransactionService transactionService;
    private final ComalaI18nBean comalaI18nBean;

    /**
     * Confluence global context, fixed in the constructor. Used by most global settings and by the
     * configuration XML.
     */
    private final BandanaContext bandanaContext;

    /**
     * Digits derived from the first three version parts. It stays 0 when parsing throws
     * NumberFormatException.
     */
    private int pluginVersionNumber;
    private String pluginVersion;
    private String workflowVersionNumber;
    private String workflowVersionName;

    public WorkflowConfigurationManager(
            @ComponentImport BandanaManager bandanaManager,
            @ComponentImport GroupManager groupManager,
            WorkflowsFeatureManager workflowsFeatureManager,
            @ComponentImport ConfluenceXStreamManager confluenceXStreamManager,
            ReadWriteTransactionService transactionService,
            ComalaI18nBean comalaI18nBean) {
        // Version fields get empty values before the init calls so that they have a value even
        // when parsing fails.
        this.pluginVersionNumber = 0;
        this.pluginVersion = "";
        this.workflowVersionNumber = "";
        this.workflowVersionName = "";
        this.bandanaContext = ConfluenceBandanaContext.GLOBAL_CONTEXT;
        this.bandanaManager = bandanaManager;
        this.groupManager = groupManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.confluenceXStreamManager = confluenceXStreamManager;
        this.transactionService = transactionService;
        this.comalaI18nBean = comalaI18nBean;

        // Pushes license data into static WorkflowConfiguration fields before any configuration is
        // built or returned.
        this.initConfluenceLicense();
        this.initMavenConfigurationParams();
    }

    /* Reads the plugin key and version from the maven properties file and derives a numeric plugin version from
     * the first three version components.
     * */
    public WorkflowConfigurationManager initMavenConfigurationParams() {
        String paramFile = "templates/plugin.properties";
        Properties mavenConfiguration = new Properties();
        // The properties file is read from the plugin's own class loader as a classpath resource.
        // The try-with-resources closes the stream.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(paramFile)) {
            mavenConfiguration.load(in);
        } catch (IOException e) {
            log.error("Error loading file: " + paramFile, e);
        }

        String key = mavenConfiguration.getProperty(MAVEN_CONFIG_PLUGIN_KEY);
        // Strips all spaces, not only the outer ones, so " 7.12.3 " becomes "7.12.3".
        String version = mavenConfiguration.getProperty(MAVEN_CONFIG_VERSION).trim().replace(" ", "");

        try {
            // Splits on runs of whitespace, @, &, ., ?, $, + or -. For example, "7.12.3-SNAPSHOT"
            // gives ["7", "12", "3", "SNAPSHOT"].
            String[] parts = version.split("[\\s@&.?$+-]+");
            // Takes parts 0 to 2, drops any that are not numeric, right-pads each to two chars
            // with '0' and joins them. For example, "7", "12", "3" become "70" + "12" + "30" =
            // "701230".
            String numericVersion = IntStream.rangeClosed(0, 2).mapToObj(i -> parts[i]).filter(StringUtils::isNumeric).map(i -> StringUtils.rightPad(i, 2, "0")).collect(Collectors.joining());

            // If every part was dropped, the joined string is empty and parseInt throws. The catch
            // below then leaves the number at 0.
            this.pluginVersionNumber = Integer.parseInt(numericVersion);
        } catch (NumberFormatException nfex) {
            log.error("Error parsing version from maven properties: " + version, nfex);
        }

        // The app prefix for the plugin key and the raw version string, joined with "_".
        this.pluginVersion = workflowsFeatureManager.getAppPrefix(key) + "_" + version;
        this.workflowVersionName = workflowsFeatureManager.getAppName(key);
        this.workflowVersionNumber = version;

        return this;
    }

    /**
     * Uses the organisation and user count of the "CONF" license. Without one, it uses the
     * placeholder "Demo" and 9999 users.
     */
    private void initConfluenceLicense() {
        License confluenceLicense = LicenseManager.getInstance().getLicense("CONF");

        if (confluenceLicense != null) {
            WorkflowConfiguration.setOrganisation(confluenceLicense.getOrganisation());
            WorkflowConfiguration.setConfluenceUsers(confluenceLicense.getUsers());
        } else {
            WorkflowConfiguration.setOrganisation("Demo");
            WorkflowConfiguration.setConfluenceUsers(9999);
        }
    }

    @Override
    public WorkflowVisibility getWorkflowVisibility(Space space) {
        // The one-argument overload looks up the global value, so this already returns the
        // resolved visibility, mapped to the public enum.
        WorkflowVisibilityInternal workflowVisibilityInternal = getHistoryVisibility(space.getKey());
        return WorkflowVisibilityInternal.internalToPublic(workflowVisibilityInternal);
    }

    // Return ANY or CONTRIBUTORS
    @Override
    public WorkflowVisibility getEffectiveWorkflowVisibility(Space space) {
        // Only ANY passes through. Every other resolved value becomes CONTRIBUTORS.
        WorkflowVisibilityInternal visibilityInternal = getHistoryVisibility(space.getKey(), true);
        if (WorkflowVisibilityInternal.ANY.equals(visibilityInternal)) {
            return WorkflowVisibility.ANY;
        } else {
            return WorkflowVisibility.CONTRIBUTORS;
        }
    }

    @Override
    public void setWorkflowVisibility(Space space, WorkflowVisibility workflowVisibility) {
        WorkflowVisibilityInternal visibilityInternal = WorkflowVisibilityInternal.publicToInternal(workflowVisibility);
        setHistoryVisibility(space.getKey(), visibilityInternal);
    }

    @Override
    public PageUpdateResetApprovalStatus getResetApprovalStatus(Space space) {
        // No global fallback, so the result may be DEFAULT. A blank space key gives null.
        return getResetApprovalStatus(space.getKey(), false);
    }

    @Override
    public PageUpdateResetApprovalStatus getEffectiveResetApprovalStatus(Space space) {
        // RESET when the resolved space or global status is RESET, otherwise IGNORE.
        if (isPageUpdateApprovalReset(space.getKey())) {
            return PageUpdateResetApprovalStatus.RESET;
        }
        return PageUpdateResetApprovalStatus.IGNORE;
    }

    @Override
    public void setResetApprovalStatus(Space space, PageUpdateResetApprovalStatus pageUpdateResetApprovalStatus) {
        setResetApprovalStatus(space.getKey(), pageUpdateResetApprovalStatus);
    }

    @Override
    public TasksMode getTasksMode(Space space) {
        return getTasksMode(space.getKey(), false);
    }

    @Override
    public TasksMode getEffectiveTasksMode(Space space) {
        // Resolves through the space, then the global value. STRICT passes through, and anything
        // else, including DEFAULT, becomes LENIENT.
        TasksMode mode = getTasksMode(space.getKey(), true);
        if (TasksMode.STRICT.equals(mode)) {
            return TasksMode.STRICT;
        }
        return TasksMode.LENIENT;
    }

    @Override
    public void setTasksMode(Space space, TasksMode tasksMode) {
        setTasksMode(space.getKey(), tasksMode);
    }

    @Override
    public boolean isViewDraftByDefault(Space space) {
        // A true third argument lets Bandana search parent contexts when the space has no value of
        // its own.
        String value = (String)bandanaManager.getValue(new ConfluenceBandanaContext(space), VIEW_DRAFT_BY_DEFAULT_KEY, true);
        if (workflowsFeatureManager.isWorkflowsApp()) {
            // Only the string "false", in any case, turns the setting off. A null or any other
            // value gives true.
            return !Boolean.FALSE.toString().equalsIgnoreCase(value);
        } else {
            return VIEW_DRAFT_BY_DEFAULT_DEFAULT_VALUE;
        }
    }

    @Override
    public void setViewDraftByDefault(Space space, boolean value) {
        // Stored as the string "true" or "false", which is the form both boolean getters compare
        // against.
        bandanaManager.setValue(new ConfluenceBandanaContext(space), VIEW_DRAFT_BY_DEFAULT_KEY, Boolean.toString(value));
    }

    @Override
    public MacroTransformStatus getMacroTransformStatus(Space space) {
        return getMacroTransformEnable(space.getKey(), false);
    }

    @Override
    public MacroTransformStatus getEffectiveMacroTransformStatus(Space space) {
        // Only ENABLED passes through. DEFAULT and DISABLED both become DISABLED.
        MacroTransformStatus status = getMacroTransformEnable(space.getKey(), true);
        if (MacroTransformStatus.ENABLED.equals(status)) {
            return MacroTransformStatus.ENABLED;
        }
        return MacroTransformStatus.DISABLED;
    }

    @Override
    public void setMacroTransformStatus(Space space, MacroTransformStatus macroTransformStatus) {
        setMacroTransformEnable(space.getKey(), macroTransformStatus);
    }

    @Override
    public boolean isSnapshotsCreationEnabled(Space space) {
        String value = (String)bandanaManager.getValue(new ConfluenceBandanaContext(space), WORKFLOW_CONFIG_SNAPSHOTS_CREATION_ENABLE, true);
        if (workflowsFeatureManager.isWorkflowsApp()) {
            // The opposite default to view-draft: only "true", in any case, enables snapshots, so
            // an unset value means disabled.
            return Boolean.TRUE.toString().equalsIgnoreCase(value);
        } else {
            return SNAPSHOTS_CREATION_ENABLED_DEFAULT_VALUE;
        }
    }

    @Override
    public void setSnapshotsCreationEnabled(Space space, boolean isAutoSnapshotEnabled) {
        bandanaManager.setValue(new ConfluenceBandanaContext(space),
                WORKFLOW_CONFIG_SNAPSHOTS_CREATION_ENABLE,
                Boolean.toString(isAutoSnapshotEnabled));

    }

    /**
     * Baseline used when nothing is stored or the stored XML fails to parse: page approvals and
     * space workflows open to "ANY" space and unrestricted, version "0", and rate limits from
     * MAX_REQUESTS and THRESHOLD_IN_SECONDS.
     */
    private WorkflowConfiguration createDefaultConfiguration() {
        WorkflowConfiguration conf = new WorkflowConfiguration();
        conf.setPageApprovalsSpaceKeys(new String[]{"ANY"});
        conf.setSpaceWorkflowSpaceKeys(new String[]{"ANY"});
        conf.setPageApprovalsRestricted(false);
        conf.setSpaceWorkflowRestricted(false);
        conf.setVersion("0");
        conf.setMaxEvents(MAX_REQUESTS);
        conf.setThresholdInSeconds(THRESHOLD_IN_SECONDS);

        return conf;
    }

    /**
     * Returns Void so it fits the transaction callback in safeSaveConfiguration. When loaded is
     * false it seeds MOVE and writes the configuration.
     */
    private Void saveConfiguration(WorkflowConfiguration workflowConfiguration, boolean loaded) {
        // A configuration that was not loaded counts as a new installation. One that failed to
        // parse counts as loaded, so the stored text is not overwritten.
        initStateWorkflowConfiguration(!loaded);

        if (!loaded) {
            // Persist the configuration when it was not loaded from storage.
            this.saveConfiguration(workflowConfiguration);
        }
        return null;
    }

    private Void safeSaveConfiguration(WorkflowConfiguration workflowConfiguration, boolean loaded) {
        // Runs the state-mode seeding and the possible write in one read-write transaction from
        // transactionService.
        return transactionService.executeInReadWriteTransaction(() -> this.saveConfiguration(workflowConfiguration, loaded));
    }

    /**
     * Resolution order is the current key, then the old key (marked as an upgrade), then the
     * built-in defaults. The result always carries the current plugin version data.
     */
    public WorkflowConfiguration getConfiguration() {
        WorkflowConfiguration workflowConfiguration;
        boolean loaded = false;
        boolean upgrade = false;

        String rawConfig = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_CONFIG_KEY);

        if (StringUtils.isBlank(rawConfig)) {         // Try to load the configuration from the old plugin key.
            rawConfig = (String) bandanaManager.getValue(this.bandanaContext, OLD_WORKFLOW_CONFIG_KEY);
            upgrade = true;
        }

        if (StringUtils.isBlank(rawConfig)) {
            workflowConfiguration = createDefaultConfiguration();
        } else {
            try {
                // Uses the plugin class loader so that XStream can resolve the plugin's model
                // classes from the XML.
                workflowConfiguration = (WorkflowConfiguration) this.confluenceXStreamManager.getPluginXStream(this.getClass().getClassLoader()).fromXML(rawConfig);

                // Reached only when the current key was blank and the old key had parseable text.
                // After the write below, later calls find the current key and skip this branch.
                if (upgrade) {
                    log.warn("Upgrading configuration");
                    // Migrating an old configuration keeps space workflows allowed for all spaces.
                    workflowConfiguration.setSpaceWorkflowSpaceKeys(new String[]{"ANY"});
                    workflowConfiguration.setSpaceWorkflowRestricted(false);
                    // Writes the migrated XML under the current key immediately.
                    this.saveConfiguration(workflowConfiguration);
                }

                // Set after a parse attempt on stored text. A missing configuration leaves loaded
                // false, and the defaults are then written under the new key.
                loaded = true;
            } catch (Exception e) {
                log.error("Error getting the global workflow configuration: " + e.getMessage());

                workflowConfiguration = createDefaultConfiguration();
                // Defaults are used in memory only; the stored configuration is kept.
                loaded = true;
            }
        }

        // Runs on every path (default, parsed or fallback) before the save below serializes the
        // object.
        workflowConfiguration.init();
        // When nothing was stored, this writes the defaults under the current key and seeds MOVE.
        // Otherwise it only seeds RESET if no global state-tasks mode exists yet.
        safeSaveConfiguration(workflowConfiguration, loaded);

        // Version fields are set after the save above, so they are not part of the XML that this
        // call writes.
        workflowConfiguration.setPluginVersion(this.getPluginVersion());
        workflowConfiguration.setPluginVersionNumber(this.getPluginVersionNumber());
        workflowConfiguration.setWorkflowVersionNumber(this.getWorkflowVersionNumber());
        workflowConfiguration.setWorkflowVersionName(this.getWorkflowVersionName());

        // The author is set to the same app name as workflowVersionName.
        workflowConfiguration.setWorkflowAuthor(this.getWorkflowVersionName());

        workflowConfiguration.setWorkflowLogo(this.workflowsFeatureManager.getAppLogoName(null));

        return workflowConfiguration;
    }

    public int getPluginVersionNumber() {
        return this.pluginVersionNumber;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public String getWorkflowVersionNumber() {
        return this.workflowVersionNumber;
    }

    public String getWorkflowVersionName() {
        return this.workflowVersionName;
    }

    public String getImportersGroup() {
        // Global value. Null or blank falls back to the localized default group name.
        String bandanaImportersGroup = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_IMPORTERS_GROUP);

        if (!StringUtils.isNotBlank(bandanaImportersGroup)) {
            return comalaI18nBean.getText(DEFAULT_IMPORTER_GROUP);
        } else {
            return bandanaImportersGroup;
        }
    }

    /**
     * A blank or null group is replaced by the localized default, so an empty name is never
     * stored.
     */
    public void setImportersGroup(String group) {
        if (!StringUtils.isNotBlank(group)) {
            group = comalaI18nBean.getText(DEFAULT_IMPORTER_GROUP);
        }

        bandanaManager.setValue(this.bandanaContext, WORKFLOW_IMPORTERS_GROUP, group);
    }

    /**
     * A null user cannot import.
     */
    public boolean canImportWorkflows(ConfluenceUser user) {
        if (user == null) {
            return false;
        }

        String importersGroup = this.getImportersGroup();

        try {
            Group group = groupManager.getGroup(importersGroup);

            // If no group matches the configured name, any non-null user may import. Otherwise
            // membership is required.
            return (group == null || groupManager.hasMembership(group, user));
        } catch (EntityException e) {
            // A lookup failure is logged and falls through to return false.
            log.error(e.getMessage());
        }

        return false;
    }

    public void setAuditLoggingEnabled(boolean enabled) {
        // Stored as a Boolean object, unlike the string-valued flags, and read back with a Boolean
        // cast.
        bandanaManager.setValue(bandanaContext, WORKFLOW_AUDIT_LOGGING, enabled);
    }

    public Boolean isAuditLoggingEnabled() {
        var bandanaAuditLoggingEnabled = (Boolean) bandanaManager.getValue(bandanaContext, WORKFLOW_AUDIT_LOGGING);
        // An unset value reads as false.
        return Objects.requireNonNullElse(bandanaAuditLoggingEnabled, false);
    }

    public boolean isEmailAnyone() {
        // Case-sensitive match with "true", the form written by setEmailAnyone. An unset value
        // gives false.
        return Boolean.TRUE.toString().equals(bandanaManager.getValue(bandanaContext, WORKFLOW_EMAILANYONE));
    }

    public void setEmailAnyone(boolean emailAnyoneAllowed) {
        bandanaManager.setValue(bandanaContext, WORKFLOW_EMAILANYONE, Boolean.toString(emailAnyoneAllowed));
    }

    /**
     * For a non-blank key, a parsed result that is not DEFAULT is returned. When lookUp is false,
     * DEFAULT is returned too. Otherwise, and for a blank key, the global value decides: unset
     * gives LENIENT, and an unrecognized string gives DEFAULT. For example, a space with no value,
     * lookUp true and global "strict" gives STRICT.
     */
    public TasksMode getTasksMode(String spaceKey, boolean lookUp){
        if (StringUtils.isNotBlank(spaceKey)) {
            String mode = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_TASKSMODE, lookUp);
            TasksMode tasksMode = tasksModeParse(mode);

            if (!lookUp || tasksMode != TasksMode.DEFAULT) {
                return tasksMode;
            }
        }
        String bandanaTasksMode = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_TASKSMODE);
        if(!StringUtils.isNotBlank(bandanaTasksMode)) return TasksMode.LENIENT;
        return tasksModeParse(bandanaTasksMode);
    }

    /**
     * Case-insensitive match. Null or any unrecognized text gives DEFAULT.
     */
    private TasksMode tasksModeParse(String mode) {
        if (TasksMode.STRICT.toString().equalsIgnoreCase(mode)) {
            return TasksMode.STRICT;
        } else if (TasksMode.LENIENT.toString().equalsIgnoreCase(mode)) {
            return TasksMode.LENIENT;
        } else {  // return DEFAULT in other case
            return TasksMode.DEFAULT;
        }
    }

    public void setTasksMode(String spaceKey, TasksMode tasksMode) {
         // DEFAULT is written only when some value already exists, replacing it with the string
         // "DEFAULT", which parses back as DEFAULT. When nothing is stored, nothing is written.
         ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);

        // If DEFAULT never override, get.
         if (tasksMode == TasksMode.DEFAULT) {
             Object value = bandanaManager.getValue(context, WORKFLOW_TASKSMODE);

             if (value == null) {
                 return;
             }
         }
        bandanaManager.setValue(context, WORKFLOW_TASKSMODE, tasksMode.toString());
    }

    public StateTasksMode getStateTasksMode(String spaceKey, boolean lookup) {
        if (StringUtils.isNotBlank(spaceKey)) {
            // With a space key, the parsed space value is returned as is, even DEFAULT, with the
            // lookup flag passed to Bandana as the only fallback.
            String modeName = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_STATETASKMODE, lookup);
            return StateTasksMode.parse(modeName);
        }

        String bandanaStateTasksMode = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_STATETASKMODE);
        // With a blank key and no global value, the result is RESET.
        if(bandanaStateTasksMode==null) return StateTasksMode.RESET;

        return StateTasksMode.parse(bandanaStateTasksMode);
    }

    public void setStateTasksMode(String spaceKey, StateTasksMode mode) {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);

        // DEFAULT on a space removes the space value.
        if (mode == StateTasksMode.DEFAULT && spaceKey != null) {
            bandanaManager.removeValue(context, WORKFLOW_STATETASKMODE);
        } else {
            bandanaManager.setValue(context, WORKFLOW_STATETASKMODE, mode.toString());
        }
    }

    public String getDefaultApprovalWorkflow(String spaceKey, boolean lookup) {
        if (StringUtils.isNotBlank(spaceKey)) {
            // The raw space value, which may be null even with lookup when neither the space nor a
            // parent context holds one.
            return (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_DEFAULT_APPROVALWORKFLOW, lookup);
        }

        String bandanaDefaultApprovalWorkflow = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_DEFAULT_APPROVALWORKFLOW);

        // Global value, or "Simple approval workflow" when unset.
        return Objects.requireNonNullElse(bandanaDefaultApprovalWorkflow, DEFAULT_WORKFLOW_NAME);
    }

    public void setDefaultApprovalWorkflow(String spaceKey, String workflowName) {
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_DEFAULT_APPROVALWORKFLOW, workflowName);
    }

    public RequireApprovalComment getRequireApprovalComment(boolean lookup) {
        String requireApprovalComment = (String) bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, WORKFLOW_REQUIRE_APPROVAL_COMMENT, lookup);
        // Unset reads as OPTIONAL. Otherwise the stored text goes through valueOf, which throws
        // for a string that is not a constant name.
        return requireApprovalComment != null ? RequireApprovalComment.valueOf(requireApprovalComment) : RequireApprovalComment.OPTIONAL;
    }

    public void setRequireApprovalComment(RequireApprovalComment requireApprovalComment) {
        BrinerenBandanaContext context = BrinerenBandanaContext.BRINEREN_CONTEXT;

        // OPTIONAL is kept as an absent key, so unset and OPTIONAL read the same.
        if (requireApprovalComment == RequireApprovalComment.OPTIONAL) {
            bandanaManager.removeValue(context, WORKFLOW_REQUIRE_APPROVAL_COMMENT);
        } else {
            bandanaManager.setValue(context, WORKFLOW_REQUIRE_APPROVAL_COMMENT, requireApprovalComment.toString());
        }
    }

    /**
     * Writes only while no global state-tasks mode exists, so only the first getConfiguration call
     * seeds it. Later calls return early.
     */
    private void initStateWorkflowConfiguration(boolean newInstallation){
        String modeName = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_STATETASKMODE);

        if (modeName != null)
            return;

        // New installations move tasks between states, existing ones reset them.
        if (newInstallation) {
            bandanaManager.setValue(this.bandanaContext, WORKFLOW_STATETASKMODE, StateTasksMode.MOVE.toString());
        } else {
            bandanaManager.setValue(this.bandanaContext, WORKFLOW_STATETASKMODE, StateTasksMode.RESET.toString());
        }
    }

    public WorkflowVisibilityInternal getHistoryVisibility() {
        // A null key skips the space step and returns the global value, or CONTRIBUTORS when none
        // is stored.
        return getHistoryVisibility(null, true);
    }

    public WorkflowVisibilityInternal getHistoryVisibility(String spaceKey) {
        return getHistoryVisibility(spaceKey, true);
    }

    public WorkflowVisibilityInternal getHistoryVisibility(String spaceKey, boolean lookupGlobal) {
        WorkflowVisibilityInternal workflowVisibility = null;

        // The space value is read only in the Workflows app, and with lookup false, so only the
        // space's own entry counts.
        if (StringUtils.isNotBlank(spaceKey) && workflowsFeatureManager.isWorkflowsApp()) {
            String spaceVisibility = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_HISTORY_VISIBILITY, false);
            workflowVisibility = WorkflowVisibilityInternal.parse(spaceVisibility);
        }

        // Null or DEFAULT from the space falls back to the global value when lookupGlobal is set.
        // For example, a space holding "DEFAULT" with no global value gives CONTRIBUTORS. Without
        // lookupGlobal it gives DEFAULT.
        if (workflowVisibility == null || WorkflowVisibilityInternal.DEFAULT.equals(workflowVisibility)) {
            if (lookupGlobal) {
                String globalVisibility = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_HISTORY_VISIBILITY);

                if (globalVisibility == null) {
                    return WorkflowVisibilityInternal.CONTRIBUTORS;
                } else {
                    return WorkflowVisibilityInternal.parse(globalVisibility);
                }
            } else {
                return WorkflowVisibilityInternal.DEFAULT;
            }
        }

        return workflowVisibility;
    }

    /**
     * Global value in the Confluence global context.
     */
    public void setHistoryVisibility(WorkflowVisibilityInternal visibility) {
        bandanaManager.setValue(this.bandanaContext, WORKFLOW_HISTORY_VISIBILITY, visibility.toString());
    }

    public void setHistoryVisibility(String spaceKey, WorkflowVisibilityInternal visibility) {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);

        // If DEFAULT never override, get.
        if (WorkflowVisibilityInternal.DEFAULT == visibility) {
            Object value = bandanaManager.getValue(context, WORKFLOW_HISTORY_VISIBILITY);

            if (value == null) {
                return;
            }
        }

        bandanaManager.setValue(context, WORKFLOW_HISTORY_VISIBILITY, visibility == null ? null : visibility.toString());
    }

    public MacroTransformStatus getMacroTransformEnable(String spaceKey, boolean lookupGlobal) {
       MacroTransformStatus status = null;

        // A blank key goes straight to the global value. A space value counts only when it is
        // non-blank and the app is Workflows.
        if (StringUtils.isNotBlank(spaceKey)) {
            String spaceStatus = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_MACRO_TRANSFORM_ENABLE, false);

            if(StringUtils.isNotBlank(spaceStatus) && workflowsFeatureManager.isWorkflowsApp()) {
                status = macroTransformStatusParse(spaceStatus);
            }

            // A space that is missing, blank, DEFAULT or outside the Workflows app falls back to
            // the global value when lookupGlobal is set. Otherwise it gives DEFAULT.
            if (status == null || MacroTransformStatus.DEFAULT.equals(status)) {
                if(lookupGlobal){
                    status = this.getMacroTransformEnable();
                }else{
                    status = MacroTransformStatus.DEFAULT;
                }
            }
        }else{
            status = this.getMacroTransformEnable();
        }

        return status;
    }

    public MacroTransformStatus getMacroTransformEnable() {
        // Global value. Unset or blank reads as DISABLED.
        String globalStatus = (String) bandanaManager.getValue(this.bandanaContext, WORKFLOW_MACRO_TRANSFORM_ENABLE);

        if(StringUtils.isNotBlank(globalStatus)){
            return macroTransformStatusParse(globalStatus);
        }

        return MacroTransformStatus.DISABLED; //Macro transforms are disabled by default
    }

    /**
     * Case-insensitive match. Null or unrecognized text gives DEFAULT.
     */
    private MacroTransformStatus macroTransformStatusParse(String transformStatus) {
        if(MacroTransformStatus.ENABLED.toString().equalsIgnoreCase(transformStatus)){
            return MacroTransformStatus.ENABLED;
        } else if (MacroTransformStatus.DISABLED.toString().equalsIgnoreCase(transformStatus)) {
            return MacroTransformStatus.DISABLED;
        } else { // return  DEFAULT in other case
            return MacroTransformStatus.DEFAULT;
        }
    }

    public boolean isMacroTransformEnable(String spaceKey) {
        // True only when the resolved space or global status is ENABLED.
        MacroTransformStatus status = this.getMacroTransformEnable(spaceKey, true);
        return MacroTransformStatus.ENABLED.equals(status);
    }

    public void setMacroTransformEnable(MacroTransformStatus status) {
        bandanaManager.setValue(this.bandanaContext, WORKFLOW_MACRO_TRANSFORM_ENABLE, status.toString());
    }

    public void setMacroTransformEnable(String spaceKey, MacroTransformStatus status) {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
        // A null status writes null for the space.
        bandanaManager.setValue(context, WORKFLOW_MACRO_TRANSFORM_ENABLE, status == null ? null : status.toString());
    }

    public PageUpdateResetApprovalStatus getResetApprovalStatus(String spaceKey, boolean lookupGlobal) {
        PageUpdateResetApprovalStatus status = null;

        // A blank key returns null here, unlike getMacroTransformEnable, which falls back to the
        // global value.
        if (StringUtils.isNotBlank(spaceKey)) {
            String spaceStatus = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), WORKFLOW_PAGE_UPDATE_APPROVAL_RESET, false);

            if(StringUtils.isNotBlank(spaceStatus) && workflowsFeatureManager.isWorkflowsApp()) {
                // valueOf needs the exact constant name and throws IllegalArgumentException for
                // other text.
                status = PageUpdateResetApprovalStatus.valueOf(spaceStatus);
            }

            if (status == null || PageUpdateResetApprovalStatus.DEFAULT.equals(status)) {
                if(lookupGlobal){
                    status = this.getResetApprovalStatus();
                }else{
                    status = PageUpdateResetApprovalStatus.DEFAULT;
                }
            }
        }

        return status;
    }

    /**
     * Global reset status. Unset or blank reads as RESET, so approvals reset on page update unless
     * configured otherwise.
     */
    public PageUpdateResetApprovalStatus getResetApprovalStatus() {
        PageUpdateResetApprovalStatus status = null;
        // The global reset status is kept in BrinerenBandanaContext, not in the Confluence
        // global context used by most other settings.
        String globalStatus = (String) bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, WORKFLOW_PAGE_UPDATE_APPROVAL_RESET);

        if(StringUtils.isNotBlank(globalStatus)){
            status = PageUpdateResetApprovalStatus.valueOf(globalStatus);
        }

        if(status == null) {
            status = PageUpdateResetApprovalStatus.RESET;
        }

        return status;
    }

    public boolean isPageUpdateApprovalReset(String spaceKey) {
        // True only when the resolved space or global status is RESET.
        PageUpdateResetApprovalStatus status = this.getResetApprovalStatus(spaceKey, true);
        return PageUpdateResetApprovalStatus.RESET.equals(status);
    }

    public void setResetApprovalStatus(PageUpdateResetApprovalStatus status) {
        // A null status writes null into BrinerenBandanaContext.
        bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, WORKFLOW_PAGE_UPDATE_APPROVAL_RESET, status == null ? null : status.toString());
    }

    public void setResetApprovalStatus(String spaceKey, PageUpdateResetApprovalStatus status) {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
        // Space value. A null status writes null.
        bandanaManager.setValue(context, WORKFLOW_PAGE_UPDATE_APPROVAL_RESET, status == null ? null : status.toString());
    }

    /**
     * Refreshes the static license data, runs init, increments the version and then overwrites the
     * stored XML under the current key.
     */
    public void setConfiguration(WorkflowConfiguration workflowConfiguration) {
        this.initConfluenceLicense();

        workflowConfiguration.init();
        workflowConfiguration.incrementVersion();

        saveConfiguration(workflowConfiguration);
    }

    private void saveConfiguration(WorkflowConfiguration workflowConfiguration) {
        // Serializes with the plugin XStream and overwrites whatever XML is stored under the
        // current key in the global context.
        bandanaManager.setValue(this.bandanaContext, WORKFLOW_CONFIG_KEY, this.confluenceXStreamManager.getPluginXStream(this.getClass().getClassLoader()).toXML(workflowConfiguration));
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void disabled() {
    }

    public boolean isOnboardEnabled() {
        // Looks up with parent contexts. Unset reads as enabled. A stored value is expected to be
        // a Boolean, as written by the setter.
        Object value = bandanaManager.getValue(this.bandanaContext, ONBOARD_ENABLED_KEY, true);

        if(Objects.isNull(value)) return true;

        return (Boolean) value;
    }

    public void setOnboardEnabled(boolean onBoardEnabledStatus) {
        bandanaManager.setValue(this.bandanaContext, ONBOARD_ENABLED_KEY, onBoardEnabledStatus);
    }

    public boolean isOnboardTopBarEnabled() {
        // Same pattern as isOnboardEnabled: unset reads as enabled, and stored values are Boolean
        // objects.
        Object value = bandanaManager.getValue(this.bandanaContext, ONBOARD_TOP_BAR_ENABLED_KEY, true);

        if(Objects.isNull(value)) return true;

        return (Boolean) value;
    }

    public void setOnboardTopBarEnabled(boolean onboardTopBarEnabledStatus) {
        bandanaManager.setValue(this.bandanaContext, ONBOARD_TOP_BAR_ENABLED_KEY, onboardTopBarEnabledStatus);
    }

    public boolean isWorkflowTranslatorEnabled() {
        // Unset reads as enabled. The setter stores a Boolean object.
        Object value = bandanaManager.getValue(this.bandanaContext, WORKFLOW_TRANSLATOR_ENABLED_KEY, true);

        if(Objects.isNull(value)) return true;

        return (Boolean) value;
    }

    public void setWorkflowTranslatorEnabled(boolean enabled) {
        bandanaManager.setValue(bandanaContext, WORKFLOW_TRANSLATOR_ENABLED_KEY, enabled);
    }

    public DocumentActionsDashboard getDocumentActionsDashboardEnable() {
        String status = (String) bandanaManager.getValue(this.bandanaContext, DOCUMENT_ACTIONS_DASHBOARD_ENABLED_KEY);

        // When fromString yields nothing for the stored text, the result is ENABLED.
        return DocumentActionsDashboard.fromString(status).orElse(DocumentActionsDashboard.ENABLED);
    }

    public void setDocumentActionsDashboardEnabled(DocumentActionsDashboard documentActionsDashboard) {
        // Stored by enum name, the form that getDocumentActionsDashboardEnable parses.
        bandanaManager.setValue(this.bandanaContext, DOCUMENT_ACTIONS_DASHBOARD_ENABLED_KEY, documentActionsDashboard.name());
    }

    public boolean isDocumentActionsDashboardEnabled() {
        DocumentActionsDashboard status = getDocumentActionsDashboardEnable();
        return DocumentActionsDashboard.ENABLED.equals(status);
    }

    public String getAdminImpersonatorsGroup() {
        String groupName = (String) bandanaManager.getValue(this.bandanaContext, CONFIG_ADMIN_IMPERSONATORS_GROUP_KEY);
        // Unset reads as an empty string, never null.
        return groupName != null ? groupName : "";
    }

    public void setAdminImpersonatorsGroup(String groupName) {
        bandanaManager.setValue(this.bandanaContext, CONFIG_ADMIN_IMPERSONATORS_GROUP_KEY, groupName);

        if (log.isDebugEnabled()) {
            log.debug("Admin impersonator group config saved : {}", groupName);
        }
    }

    public Boolean getActionMenuEnabled(String spaceKey, boolean lookupGlobal) {
        // Returns null when no value is found, so callers can tell "not set" from false.
        // lookupGlobal lets Bandana search parent contexts.
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), CONFIG_ACTION_MENU_KEY, lookupGlobal);

        if(value == null) return null;

        return (Boolean) value;
    }

    public boolean getActionMenuEnabled() {
        // Global value. Unset or true gives true, and only a stored false disables the menu.
        var value = (Boolean) bandanaManager.getValue(this.bandanaContext, CONFIG_ACTION_MENU_KEY);

        // If user value not exist, Action menu will be enabled.
        return Objects.isNull(value) || value;
    }

    public void setActionsMenuEnabled(Boolean actionsMenuEnabled) {
        // The Boolean may be null, which is written as is.
        bandanaManager.setValue(this.bandanaContext, CONFIG_ACTION_MENU_KEY, actionsMenuEnabled);

        if (log.isDebugEnabled()) {
            log.debug("Admin action menu config saved : {}", actionsMenuEnabled);
        }
    }

    public void setActionsMenuEnabled(Boolean actionMenuEnabled, String spaceKey) {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
        // Space-level value, read back by getActionMenuEnabled(spaceKey, lookupGlobal).
        bandanaManager.setValue(context, CONFIG_ACTION_MENU_KEY, actionMenuEnabled);
    }

}
