/*
 * Backs the global settings page of the workflow app as a Confluence web action, with view, edit
 * and save as its entry points. The framework binds form parameters through the @ParameterSafe
 * setters into fields before the action method runs. view() loads the stored configuration into
 * those fields, edit() does the same and switches to edit mode, and save() writes the submitted
 * fields back through WorkflowConfigurationManager and then calls view(). save() takes a
 * createConfigMap() snapshot before and after its writes and publishes a change event when the two
 * differ. The remaining getters feed the page template, and most of them read the stored values
 * from the managers rather than the fields.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.core.util.PairType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.documentActions.model.DocumentActionsDashboard;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.tasks.model.StateTasksMode;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.admin.WorkflowConfigurationUpdatedEventImpl;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RequireApprovalComment;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.event.admin.WorkflowConfigurationUpdatedEvent;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationAction extends ConfluenceActionSupport
{
	private final static Logger log = LoggerFactory.getLogger(ConfigurationAction.class);

	/**
	 * Appended to the web app context path in makeSpacesList, so a context of "/wiki" and space
	 * key DEV give "/wiki/display/DEV".
	 */
	private static final String SPACE_DISPLAY_PATH = "/display/";

	private WorkflowConfigurationManager workflowConfigurationManager;
	private WorkflowStatisticsManager workflowStatisticsManager;

	@ComponentImport
	private SpaceManager spaceManager;
	@ComponentImport
	private GroupManager groupManager;
	@ComponentImport
	private FormatSettingsManager formatSettingsManager;

	/**
	 * Set only by view() and save(). The blurb getters and getConfiguration() read it, so one of
	 * those actions must run before the page renders them.
	 */
	private WorkflowConfiguration workflowConfiguration;

	private WorkflowContainerManager workflowContainerManager;
	private AdhocWorkflowsLicenseManager licenseManager;

	@ComponentImport
	private EventPublisher eventPublisher;

	private WorkflowsFeatureManager workflowsFeatureManager;

	/**
	 * view() clears this flag, while edit() and save() set it. The exception handlers in save()
	 * set it again so the form stays editable after a failure.
	 */
	private boolean editMode = true;

	/**
	 * Comma-separated space keys as typed in the form. view() fills it from the stored
	 * configuration, and parseSpaceKeys turns it into an array on save.
	 */
	private String pageApprovalsSpaceKeys;

	/**
	 * Holds the restriction flag as a string because it comes from a radio button.
	 * Boolean.parseBoolean turns null or any value other than "true" (ignoring case) into false.
	 */
	private String isPageApprovalsRestricted;

	private String spaceWorkflowSpaceKeys;

	private String isSpaceWorkflowRestricted;

	private String importersGroup;

	private String adminImpersonatorsGroup;

	@ComponentImport
	private GlobalSettingsManager settingsManager;
	
	/**
	 * Collects errors from parseSpaceKeys and from the exception handlers in save(). Because the
	 * list is never cleared, every entry added during a request makes view() return ERROR.
	 */
	private List<String> errorMessages = new ArrayList<String>();
	private int maxEvents;
	private int thresholdInSeconds;

	/**
	 * Acts only as a marker: save() applies the submitted values when this field is non-null, and
	 * its content is never read.
	 */
	private String confirm;
	private boolean emailAnyone;
	private boolean strictMode;
	private boolean statsEnabled;
	private boolean auditlogEnabled;
	private String resetApproval;
	/**
	 * Set from the form by setRequireApprovalComment. getRequireApprovalComment() also overwrites
	 * it with the stored value whenever the template calls that getter.
	 */
	private com.brineren.confluence.workflowcontainer.model.RequireApprovalComment requireApprovalComment;
	private String resetSpaceTasks;

    private String macroTransformEnable;
    private String documentActionsDashboardEnable;

	private LocaleManager localeManager;
	@ComponentImport
	private ApplicationProperties applicationProperties;

	private boolean onboardEnabled;
	private boolean onboardTopBarEnabled;

	private boolean workflowTranslatorEnabled;

	private boolean actionsMenuEnabled;

	private String historyVisibility;

	/**
	 * getDocoUrl picks one of these three links. This one is the fallback for any app code other
	 * than "cda" or "cdc".
	 */
	private final String docoUrlCDM = "https://docs.example/manager/global-configuration";
	private final String docoUrlCDC = "https://docs.example/cloud/global-admin";
	private final String docoUrlCDA = "https://docs.example/approvals/admin-guide";

	/**
	 * Copies the stored configuration into the form fields. It returns ERROR when earlier steps of
	 * the request left error messages, and SUCCESS otherwise.
	 */
	public String view()
	{
		editMode = false;
		workflowConfiguration = workflowConfigurationManager.getConfiguration();

		pageApprovalsSpaceKeys = workflowConfiguration.getPageApprovalsSpaceKeysAsString();
		spaceWorkflowSpaceKeys = workflowConfiguration.getSpaceWorkflowSpaceKeysAsString();

		isPageApprovalsRestricted = Boolean.toString(workflowConfiguration.getPageApprovalsRestricted());
		isSpaceWorkflowRestricted = Boolean.toString(workflowConfiguration.getSpaceWorkflowRestricted());

		maxEvents = workflowConfiguration.getMaxEvents();
		thresholdInSeconds = workflowConfiguration.getThresholdInSeconds();

		if (errorMessages != null && !errorMessages.isEmpty())
		{
			return ERROR;
		}
		else
		{
			return SUCCESS;
		}
	}

	/**
	 * The result of view() is ignored, so edit always returns SUCCESS and leaves the form in edit
	 * mode, even when errors were collected.
	 */
	public String edit()
	{
		view();
		editMode = true;
		return SUCCESS;
	}

    /**
     * Applies the submitted form fields. Some settings are written straight through the manager
     * one by one. The space lists, restriction flags and loop limits are staged on a new
     * WorkflowConfiguration and stored together by setConfiguration.
     */
    public String save()
	{
		editMode = true;

		// A request without the confirm parameter only shows the edit form and writes nothing.
		if (confirm == null)
		{
			return SUCCESS;
		}

		// Snapshot of the stored settings, taken before any write so it can be compared with the
		// state after the writes.
		Map<String, String> existingConfig = createConfigMap();

		// Built from the currently stored configuration, so fields this method does not set keep
		// their stored values.
		WorkflowConfiguration newWorkflowConfiguration = new WorkflowConfiguration(workflowConfigurationManager.getConfiguration());

		try
		{
			// These settings apply only when the feature manager reports the workflows app.
			// Otherwise their stored values are left unchanged, including maxEvents and
			// thresholdInSeconds on the staged configuration.
			if (workflowsFeatureManager.isWorkflowsApp())
			{
				// The null first argument matches the getTasksMode(null, false) read in
				// createConfigMap, so the snapshot sees the value written here.
				workflowConfigurationManager.setTasksMode((String) null, strictMode ? TasksMode.STRICT : TasksMode.LENIENT);
				// A form without this field falls back to the string form of
				// StateTasksMode.DEFAULT, which is then parsed like a submitted value.
				resetSpaceTasks = resetSpaceTasks == null ? StateTasksMode.DEFAULT.toString() : resetSpaceTasks;
				workflowConfigurationManager.setStateTasksMode((String) null, StateTasksMode.parse(resetSpaceTasks));
				workflowConfigurationManager.setEmailAnyone(emailAnyone);
				workflowConfigurationManager.setRequireApprovalComment(requireApprovalComment);

				newWorkflowConfiguration.setMaxEvents(maxEvents);
				newWorkflowConfiguration.setThresholdInSeconds(thresholdInSeconds);

				workflowConfigurationManager.setImportersGroup(importersGroup);
				workflowConfigurationManager.setAuditLoggingEnabled(auditlogEnabled);
			}

			workflowConfigurationManager.setHistoryVisibility(WorkflowVisibilityInternal.parse(historyVisibility));

            // Enum valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null. Both reach the generic catch, and any settings
            // written earlier in this block stay applied.
            workflowConfigurationManager.setMacroTransformEnable(MacroTransformStatus.valueOf(macroTransformEnable));

			workflowConfigurationManager.setResetApprovalStatus(PageUpdateResetApprovalStatus.valueOf(resetApproval));

			// Throws WorkflowException when the field was not submitted, for example "Page
			// workflows not set". Unknown keys do not throw: they are added to errorMessages and
			// dropped from the returned array.
			newWorkflowConfiguration.setPageApprovalsSpaceKeys(parseSpaceKeys("Page workflows", pageApprovalsSpaceKeys));
			newWorkflowConfiguration.setSpaceWorkflowSpaceKeys(parseSpaceKeys("Space workflows", spaceWorkflowSpaceKeys));
			newWorkflowConfiguration.setSpaceWorkflowRestricted(Boolean.parseBoolean(isSpaceWorkflowRestricted));
			newWorkflowConfiguration.setPageApprovalsRestricted(Boolean.parseBoolean(isPageApprovalsRestricted));

			// init() runs on the staged object before it replaces both the held configuration and
			// the stored one.
			newWorkflowConfiguration.init();
			workflowConfiguration = newWorkflowConfiguration;
			workflowConfigurationManager.setConfiguration(workflowConfiguration);

			workflowStatisticsManager.enableStats(statsEnabled);

			workflowConfigurationManager.setOnboardEnabled(onboardEnabled);
			workflowConfigurationManager.setOnboardTopBarEnabled(onboardTopBarEnabled);

			workflowConfigurationManager.setWorkflowTranslatorEnabled(workflowTranslatorEnabled);

			workflowConfigurationManager.setDocumentActionsDashboardEnabled(DocumentActionsDashboard.valueOf(documentActionsDashboardEnable));

			workflowConfigurationManager.setAdminImpersonatorsGroup(adminImpersonatorsGroup);

			workflowConfigurationManager.setActionsMenuEnabled(actionsMenuEnabled);

			// Re-read after every write, so the two maps differ only when a stored value really
			// changed. Resubmitting an unchanged form publishes no event.
			Map<String, String> newConfig = createConfigMap();
			if (!existingConfig.equals(newConfig))
			{
				// Listeners receive the complete before and after maps rather than only the
				// changed keys.
				WorkflowConfigurationUpdatedEvent updateEvent = new WorkflowConfigurationUpdatedEventImpl(existingConfig,
						newConfig);
				eventPublisher.publish(updateEvent);
			}

		} catch (WorkflowException e)
		{
			editMode = true;
			errorMessages.add(e.getMessage());
			log.error(e.getMessage());
		} catch (Exception e)
		{
			log.error("", e);
			editMode = true;
			errorMessages.add("Internal error, check server logs");
		}
		// Reloads the form fields from what was actually stored. The result is ERROR if any
		// message was collected, including invalid space keys reported while the valid ones were
		// still saved.
		return view();
	}

	/**
	 * Flattens the current stored settings into string values under fixed keys, so save() can
	 * compare two snapshots with Map.equals. Every value is read from the managers and none from
	 * the form fields, so the map reflects persisted state. Values such as the default workflow
	 * name or group names are stored as returned, and HashMap accepts them even when null.
	 */
	protected Map<String, String> createConfigMap()
	{
		Map<String, String> configMap = new HashMap<String, String>();

		configMap.put("workflowVisibility", workflowConfigurationManager.getHistoryVisibility().toString());

		configMap.put("taskMode", workflowConfigurationManager.getTasksMode(null, false).toString());
		configMap.put("stateTaskBehaviour", workflowConfigurationManager.getStateTasksMode(null, false).toString());
		configMap.put("defaultApprovalWorkflow", workflowConfigurationManager.getDefaultApprovalWorkflow(null, false));
		configMap.put("requireApprovalComment", workflowConfigurationManager.getRequireApprovalComment(false).toString());
		configMap.put("resetApproval", workflowConfigurationManager.getResetApprovalStatus().toString());
		configMap.put("usageStats", Boolean.toString(workflowStatisticsManager.isStatsEnabled()));
		configMap.put("spaceWorkflowSpaces", workflowConfigurationManager.getConfiguration().getSpaceWorkflowSpaceKeysAsString());
		configMap.put("pageWorkflowSpaces", workflowConfigurationManager.getConfiguration().getPageApprovalsSpaceKeysAsString());
		configMap.put("spaceWorkflowCheck", "" + workflowConfigurationManager.getConfiguration().getSpaceWorkflowRestricted());
		configMap.put("pageWorkflowCheck", "" + workflowConfigurationManager.getConfiguration().getPageApprovalsRestricted());
		configMap.put("workflowImportGroup", workflowConfigurationManager.getImportersGroup());
		configMap.put("emailAny", Boolean.toString(workflowConfigurationManager.isEmailAnyone()));
		configMap.put("loopMaxEvents", Integer.toString(workflowConfigurationManager.getConfiguration().getMaxEvents()));
		configMap.put("loopMaxTime", Integer.toString(workflowConfigurationManager.getConfiguration().getThresholdInSeconds()));
		configMap.put("includeMacroTransform", workflowConfigurationManager.getMacroTransformEnable().toString());
		configMap.put("auditLogging", "" + workflowConfigurationManager.isAuditLoggingEnabled());
		configMap.put("onboardEnabled", "" + workflowConfigurationManager.isOnboardEnabled());
		configMap.put("onboardTopBarEnabled", "" + workflowConfigurationManager.isOnboardTopBarEnabled());

		configMap.put("workflowTranslatorEnabled", "" + workflowConfigurationManager.isWorkflowTranslatorEnabled());
                configMap.put("documentActionsDashboardEnabled",workflowConfigurationManager.getDocumentActionsDashboardEnable().toString());
        configMap.put("adminImpersonatorsGroup", workflowConfigurationManager.getAdminImpersonatorsGroup());

		return configMap;
	}

	/**
	 * Splits on commas and trims each entry before looking up the space. Each stored key comes
	 * from the Space object rather than from the typed text. Example: "DEV, FOO" with only DEV
	 * existing returns ["DEV"] and reports FOO.
	 */
	private String[] parseSpaceKeys(String element, String spaceKeysAsString) throws WorkflowException
	{
		if (spaceKeysAsString == null)
		{
			// A null field means the parameter was absent, which is different from an empty field.
			// An empty or blank field yields an empty array, meaning no spaces are listed.
			throw new WorkflowException(element + " not set");
		}

		if (spaceKeysAsString.trim().isEmpty())
		{
			return new String[0];
		}

		List<String> spaceKeys = new ArrayList<String>();
		List<String> invalidSpaceKeys = new ArrayList<String>();

		for (String spaceKey : spaceKeysAsString.split(","))
		{
			// "any" anywhere in the list means every space
			if (spaceKey.trim().equalsIgnoreCase("any"))
			{
				// Returns straight away, so invalid keys that appear before "any" are never
				// reported. "FOO,any" gives ["ANY"] and adds no error.
				return new String[] { "ANY" };
			}

			if (spaceManager.getSpace(spaceKey.trim()) == null)
			{
				// The untrimmed entry is recorded, so its leading spaces show up in the message.
				invalidSpaceKeys.add(spaceKey);
			}
			else
			{
				Space space = spaceManager.getSpace(spaceKey.trim());
				spaceKeys.add(space.getKey());
			}
		}

		if (!invalidSpaceKeys.isEmpty())
		{
			String message;
			if (invalidSpaceKeys.size() == 1)
			{
				// The message concatenates the list's toString, so the key appears in brackets,
				// for example "Page workflows: space '[ FOO]' does not exist".
				message = element + ": space '" + invalidSpaceKeys + "' does not exist";
			} else
			{
				message = element + ": spaces '" + invalidSpaceKeys + "' do not exist";
			}
			errorMessages.add(message);
		}

		return spaceKeys.toArray(new String[spaceKeys.size()]);
	}

	/**
	 * Builds a localized sentence from two parts: whether the listed spaces are allowed or
	 * restricted, and either the "any space" text or a list of links. The restricted wording is
	 * chosen in three cases: any space while restricted, an empty list while not restricted, or a
	 * non-empty list while restricted. Example: no keys and not restricted yields the restricted
	 * wording with the "any space" text.
	 */
	private String getPermissionsBlurb(boolean any, String[] spaceKeys, boolean isRestricted)
	{
		String restrictionText = (any && isRestricted) || (spaceKeys.length == 0 && !isRestricted)
				|| (spaceKeys.length > 0 && isRestricted) ? this
						.getText("brineren.awp.space.settings.workflow.permissions.restricted")
						: this.getText("brineren.awp.space.settings.workflow.permissions.allowed");

		String spacesListText = any || spaceKeys.length == 0 ? this
				.getText("brineren.awp.space.settings.workflow.permissions.anySpace") : this.makeSpacesList(spaceKeys);

		return this.getText("brineren.awp.space.settings.workflow.permissions.description", new String[] { restrictionText,
				spacesListText });
	}

	/**
	 * Marked HTML-safe because the result can contain the anchor tags built by makeSpacesList, and
	 * the space names in them are already HTML-encoded.
	 */
	@HtmlSafe
	public String getPageApprovalsSpacesBlurb()
	{
		return this.getPermissionsBlurb(workflowConfiguration.isAnySpacePageApprovals(),
				workflowConfiguration.getPageApprovalsSpaceKeys(), workflowConfiguration.getPageApprovalsRestricted());
	}

	@HtmlSafe
	public String getSpaceWorkflowSpaceKeysBlurb()
	{
		return this.getPermissionsBlurb(workflowConfiguration.isAnySpaceWorkflows(),
				workflowConfiguration.getSpaceWorkflowSpaceKeys(), workflowConfiguration.getSpaceWorkflowRestricted());
	}

	public String getImportersGroup()
	{
		return workflowConfigurationManager.getImportersGroup();
	}

	public String getAdminImpersonatorsGroup(){
		return workflowConfigurationManager.getAdminImpersonatorsGroup();
	}

	public String getEmailAnyone()
	{
		return "" + workflowConfigurationManager.isEmailAnyone();
	}

	public boolean isStatsEnabled()
	{
		return workflowStatisticsManager.isStatsEnabled();
	}

	/**
	 * Besides returning the stored flag, this getter overwrites the field with it, replacing any
	 * value the form bound earlier in the same request.
	 */
	public boolean isWorkflowTranslatorEnabled()
	{
		this.workflowTranslatorEnabled =  workflowConfigurationManager.isWorkflowTranslatorEnabled();
		return this.workflowTranslatorEnabled;
	}

	public Boolean isAuditlogEnabled()
	{
		return workflowConfigurationManager.isAuditLoggingEnabled();
	}

	/**
	 * Each PairType holds the submitted value and its localized label. setEmailAnyone parses these
	 * "true"/"false" values back.
	 */
	public List<PairType> getEmailAnyoneList()
	{
		List<PairType> modes = new ArrayList<PairType>();

		modes.add(new PairType("true", getText("approvalsworkflow.configuration.enabled")));
		modes.add(new PairType("false", getText("approvalsworkflow.configuration.disabled")));
		return modes;
	}

	public String getPageApprovalsRestricted()
	{
		return isPageApprovalsRestricted;
	}

	public String getSpaceWorkflowRestricted()
	{
		return isSpaceWorkflowRestricted;
	}

	/**
	 * Returns "true" only for STRICT. Any other tasks mode maps to the lenient choice in the
	 * select list.
	 */
	public String getStrictMode()
	{
		TasksMode tasksMode = workflowConfigurationManager.getTasksMode((String) null, false);
		return Boolean.toString(tasksMode == TasksMode.STRICT);
	}

	public List<PairType> getStrictModesList()
	{
		List<PairType> modes = new ArrayList<PairType>();

		modes.add(new PairType("true", getText("brineren.awp.space.settings.tasksmode.STRICT")));
		modes.add(new PairType("false", getText("brineren.awp.space.settings.tasksmode.LENIENT")));
		return modes;
	}

	private boolean isResetSpaceTasks()
	{
		return workflowConfigurationManager.getStateTasksMode((String) null, false) == StateTasksMode.RESET;
	}

	/**
	 * Every stored mode other than RESET is shown as MOVE.
	 */
	public String getResetSpaceTasks()
	{
		return isResetSpaceTasks() ? StateTasksMode.RESET.toString() : StateTasksMode.MOVE.toString();
	}

	public String getResetSpaceTasksHtml()
	{
		return isResetSpaceTasks() ? getText("brineren.awp.space.settings.spacetasksmode.RESET") : getText("brineren.awp.space.settings.spacetasksmode.MOVE");
	}

	/**
	 * Unlike most option lists here, the keys are enum constants rather than strings.
	 */
	public List<PairType> getResetSpaceTasksList()
	{
		List<PairType> visibilityOptions = new ArrayList<PairType>();

		visibilityOptions.add(new PairType(StateTasksMode.RESET, getText("brineren.awp.space.settings.spacetasksmode.RESET")));
		visibilityOptions.add(new PairType(StateTasksMode.MOVE, getText("brineren.awp.space.settings.spacetasksmode.MOVE")));

		return visibilityOptions;
	}

    public List<PairType> getMacroTransformEnableList()
	{
		List<PairType> transformOptions = new ArrayList<PairType>();

        transformOptions.add(new PairType(MacroTransformStatus.DISABLED.toString(), getText("brineren.awp.space.settings.macrotransform.DISABLED")));
		transformOptions.add(new PairType(MacroTransformStatus.ENABLED.toString(),  getText("brineren.awp.space.settings.macrotransform.ENABLED")));
		return transformOptions;
	}

    public List<PairType> getDocumentActionsDashboardEnableList()
    {
        List<PairType> documentActionsDashboardOptions = new ArrayList<PairType>();

        documentActionsDashboardOptions.add(new PairType(DocumentActionsDashboard.DISABLED.toString(),
                getText("workflows.configuration.documentActionsDashboardEnabled.disabled")));
        documentActionsDashboardOptions.add(new PairType(DocumentActionsDashboard.ENABLED.toString(),
                getText("workflows.configuration.documentActionsDashboardEnabled.enabled")));
        return documentActionsDashboardOptions;
    }

    public List<PairType> getSpaceWorkflowRestrictedList()
	{
		List<PairType> options = new ArrayList<PairType>();

		options.add(new PairType(Boolean.toString(false), getText("brineren.awp.space.settings.workflow.radio.ALLOWED")));
		options.add(new PairType(Boolean.toString(true), getText("brineren.awp.space.settings.workflow.radio.RESTRICTED")));
		return options;
	}

	public List<PairType> getPageApprovalsRestrictedList()
	{
		List<PairType> options = new ArrayList<PairType>();

		options.add(new PairType(Boolean.toString(false), getText("brineren.awp.space.settings.workflow.radio.ALLOWED")));
		options.add(new PairType(Boolean.toString(true), getText("brineren.awp.space.settings.workflow.radio.RESTRICTED")));
		return options;
	}

	/**
	 * The keys are enum constants whose names setResetApproval receives back, to be parsed with
	 * valueOf in save().
	 */
	public List<PairType> getResetApprovalOptionsList()
	{
		List<PairType> resetApprovalOptions = new ArrayList<PairType>();

		resetApprovalOptions.add(new PairType(PageUpdateResetApprovalStatus.RESET, getText("brineren.awp.space.settings.resetapproval.RESET")));
		resetApprovalOptions.add(new PairType(PageUpdateResetApprovalStatus.IGNORE, getText("brineren.awp.space.settings.resetapproval.IGNORE")));
		return resetApprovalOptions;
	}

	public List<PairType> getRequireApprovalCommentList()
	{
		return Arrays.asList(new PairType(RequireApprovalComment.OPTIONAL.toString(), getText("approvalsworkflow.configuration.requireApprovalComment.option.optional")),
				new PairType(RequireApprovalComment.REQUIRE.toString(),	getText("approvalsworkflow.configuration.requireApprovalComment.option.require")));
	}

	/**
	 * Reads the stored value with the argument true, while createConfigMap passes false. It also
	 * overwrites the form-bound field with that stored value.
	 */
	public String getRequireApprovalComment()
	{
		requireApprovalComment = workflowConfigurationManager.getRequireApprovalComment(true);
		return requireApprovalComment.toString();
	}


	public String getResetApprovalHtml()
	{
		return isResetApproval() ? getText("brineren.awp.space.settings.resetapproval.RESET") : getText("brineren.awp.space.settings.resetapproval.IGNORE");

	}

	public String getWorkflowLicenseMessageHtml()
	{
		return licenseManager.getLicenseStatus().getMessageHtml();
	}

	public String getHistoryVisibility()
	{
		return workflowConfigurationManager.getHistoryVisibility().toString();
	}

	/**
	 * Lists every visibility value except DEFAULT, each labelled through its own i18n key.
	 */
	public List<PairType> getVisibilityList()
	{
		List<PairType> visibilityOptions = new ArrayList<PairType>();

		for (WorkflowVisibilityInternal visibility : WorkflowVisibilityInternal.values())
		{
			if (visibility == WorkflowVisibilityInternal.DEFAULT)
			{
				continue;
			}
			visibilityOptions.add(new PairType(visibility.toString(), getText(visibility.getI18nKey())));
		}

		return visibilityOptions;
	}

	/**
	 * Starts with an empty option so the default workflow can be left blank. Each template name is
	 * used as both the value and the label.
	 */
	public List<PairType> getGlobalWorkflowTemplatesList()
	{
		List<Workflow> workflows = workflowContainerManager.getAvailableWorkflowTemplates(null);
		List<PairType> names = new ArrayList<PairType>(workflows.size());
		names.add(new PairType("", ""));

		for (Workflow workflow : workflows)
		{
			names.add(new PairType(workflow.getName(), workflow.getName()));
		}

		return names;
	}

	public String getDefaultApprovalWorkflow()
	{
		return workflowConfigurationManager.getDefaultApprovalWorkflow(null, false);
	}

	/**
	 * Writes straight through to the manager when the framework binds the parameter, so this value
	 * is stored without going through save() or the confirm check.
	 */
	public void setDefaultApprovalWorkflow(String name)
	{
		workflowConfigurationManager.setDefaultApprovalWorkflow(null, name);
	}

	/**
	 * Uses the preferences of the user bound to the current request thread.
	 */
	public DateFormatter getDateFormatter()
	{
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		return userAccessor.getConfluenceUserPreferences(user).getDateFormatter(formatSettingsManager, localeManager);
	}

	/**
	 * Joins linked space names with ", " and skips keys whose space cannot be found. Example: DEV,
	 * a missing key, and QA give two links. The first flag keeps a separator from being placed
	 * before the first link.
	 */
	private String makeSpacesList(String[] spaceKeys)
	{
		String spaceLinkPrefix = getBootstrapStatusProvider().getWebAppContextPath() + SPACE_DISPLAY_PATH;
		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (String spaceKey : spaceKeys)
		{
			Space space = spaceManager.getSpace(spaceKey);
			if (space != null)
			{
				if (!first)
				{
					sb.append(", ");
				}
				first = false;
				sb.append("<a href='").append(spaceLinkPrefix).append(space.getKey()).append("'>");
				// The space name is HTML-encoded because the blurb getters return this markup as
				// HTML-safe.
				sb.append(HtmlUtil.htmlEncode(space.getName())).append("</a>");

			}
		}
		return sb.toString();
	}

	public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
	{
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	public WorkflowStatisticsManager getWorkflowStatisticsManager()
	{
		return workflowStatisticsManager;
	}

	public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager)
	{
		this.workflowStatisticsManager = workflowStatisticsManager;
	}

	public void setSpaceManager(SpaceManager spaceManager)
	{
		this.spaceManager = spaceManager;
	}

	public void setGroupManager(GroupManager groupManager)
	{
		this.groupManager = groupManager;
	}

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager)
	{
		this.formatSettingsManager = formatSettingsManager;
	}

	public WorkflowConfiguration getConfiguration()
	{
		return workflowConfiguration;
	}

	public void setWorkflowContainerManager(WorkflowContainerManager workflowContainerManager)
	{
		this.workflowContainerManager = workflowContainerManager;
	}

	public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager)
	{
		this.licenseManager = licenseManager;
	}

	public void setEventPublisher(EventPublisher eventPublisher)
	{
		this.eventPublisher = eventPublisher;
	}

	public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager)
	{
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	public String getBaseUrl()
	{
		return settingsManager.getGlobalSettings().getBaseUrl();
	}

	public void setSettingsManager(GlobalSettingsManager settingsManager)
	{
		this.settingsManager = settingsManager;
	}

	public void setLocaleManager(LocaleManager localeManager)
	{
		this.localeManager = localeManager;
	}

	public void setApplicationProperties(ApplicationProperties applicationProperties)
	{
		this.applicationProperties = applicationProperties;
	}

	public ApplicationProperties getApplicationProperties()
	{
		return applicationProperties;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public String getPageApprovalsSpaceKeys()
	{
		return pageApprovalsSpaceKeys;
	}

	public String getSpaceWorkflowSpaceKeys()
	{
		return spaceWorkflowSpaceKeys;
	}

	public List<String> getErrorMessages()
	{
		return errorMessages;
	}

	public int getMaxEvents()
	{
		return maxEvents;
	}

	public int getThresholdInSeconds()
	{
		return thresholdInSeconds;
	}

	/**
	 * Stores the group's own name as returned by the group manager. An unknown name or a failed
	 * lookup stores an empty string instead.
	 */
	@ParameterSafe
	public void setAdminImpersonatorsGroup(String groupName){
		Group group = null;
		try
		{
			group = groupManager.getGroup(groupName);
		}
		catch (EntityException e)
		{
			log.error("error trying to resolve group with name: {}", groupName, e);
		}

		this.adminImpersonatorsGroup = (group != null) ? group.getName() : "";
	}

	/**
	 * Only "true" (ignoring case) enables the option. null and any other text disable it.
	 */
	@ParameterSafe
	public void setEmailAnyone(String emailAnyone)
	{
		this.emailAnyone = Boolean.parseBoolean(emailAnyone);
	}

	@ParameterSafe
	public void setStrictMode(String strictMode)
	{
		this.strictMode = Boolean.parseBoolean(strictMode);
	}

	@ParameterSafe
	public void setStatsEnabled(boolean statsEnabled)
	{
		this.statsEnabled = statsEnabled;
	}

	@ParameterSafe
	public void setAuditlogEnabled(boolean auditlogEnabled)
	{
		this.auditlogEnabled = auditlogEnabled;
	}

	@ParameterSafe
	public void setConfirm(String confirm)
	{
		this.confirm = confirm;
	}

	@ParameterSafe
	public void setWorkflowTranslatorEnabled(boolean enabled)
	{
		this.workflowTranslatorEnabled = enabled;
	}

	@ParameterSafe
	public void setMaxEvents(int maxEvents)
	{
		this.maxEvents = maxEvents;
	}

	@ParameterSafe
	public void setThresholdInSeconds(int thresholdInSeconds)
	{
		this.thresholdInSeconds = thresholdInSeconds;
	}

	@ParameterSafe
	public void setSpaceWorkflowSpaceKeys(String spaceWorkflowSpaceKeys)
	{
		this.spaceWorkflowSpaceKeys = spaceWorkflowSpaceKeys;
	}

	@ParameterSafe
	public void setPageApprovalsSpaceKeys(String pageApprovalsSpaceKeys)
	{
		this.pageApprovalsSpaceKeys = pageApprovalsSpaceKeys;
	}

	@ParameterSafe
	public void setSpaceWorkflowRestricted(String spaceWorkflowRestricted)
	{
		this.isSpaceWorkflowRestricted = spaceWorkflowRestricted;
	}

	@ParameterSafe
	public void setPageApprovalsRestricted(String pageApprovalsRestricted)
	{
		this.isPageApprovalsRestricted = pageApprovalsRestricted;
	}

	@ParameterSafe
	public void setImportersGroup(String importersGroup)
	{
		this.importersGroup = importersGroup;
	}

	@ParameterSafe
	public void setResetApproval(String resetApproval)
	{
		this.resetApproval = resetApproval;
	}

	private boolean isResetApproval()
	{
		return workflowConfigurationManager.getResetApprovalStatus() == PageUpdateResetApprovalStatus.RESET;
	}

	@ParameterSafe
	public void setResetSpaceTasks(String resetSpaceTasks)
	{
		this.resetSpaceTasks = resetSpaceTasks;
	}

	/**
	 * valueOf runs during parameter binding, so an unknown or missing value throws there, before
	 * save() starts.
	 */
	@ParameterSafe
	public void setRequireApprovalComment(String requireApprovalComment)
	{
		this.requireApprovalComment = RequireApprovalComment.valueOf(requireApprovalComment);
	}

	@ParameterSafe
	public void setMacroTransformEnable(String macroTransformEnable)
	{
		this.macroTransformEnable = macroTransformEnable;
	}

	public String getMacroTransformEnable()
	{
		return workflowConfigurationManager.getMacroTransformEnable().toString();
	}

	public String getResetApproval()
	{
		return isResetApproval() ? PageUpdateResetApprovalStatus.RESET.toString() : PageUpdateResetApprovalStatus.IGNORE.toString();
	}

	/**
	 * Like isWorkflowTranslatorEnabled, this getter replaces the form-bound field with the stored
	 * flag.
	 */
	public boolean isOnboardEnabled()
	{
		onboardEnabled = workflowConfigurationManager.isOnboardEnabled();
		return onboardEnabled;
	}

	@ParameterSafe
	public void setOnboardEnabled(boolean onboardEnabled)
	{
		this.onboardEnabled = onboardEnabled;
	}

	@ParameterSafe
	public void setHistoryVisibility(String historyVisibility)
	{
		this.historyVisibility = historyVisibility;
	}

	public boolean isOnboardTopBarEnabled()
	{
		return workflowConfigurationManager.isOnboardTopBarEnabled();
	}

	@ParameterSafe
	public void setOnboardTopBarEnabled(boolean onboardTopBarEnabled)
	{
		this.onboardTopBarEnabled = onboardTopBarEnabled;
	}

	public boolean showDisableAnalyticsToggleButton()
	{
		return true;
	}

	/**
	 * Matches "cda" and "cdc" ignoring case and returns the fallback link for anything else. app
	 * must be non-null, because equalsIgnoreCase is called on it.
	 */
	public String getDocoUrl(String app)
	{
		String url = docoUrlCDM;
		if(app.equalsIgnoreCase("cda"))
		{
			url = docoUrlCDA;
		} else if (app.equalsIgnoreCase("cdc"))
		{
			url = docoUrlCDC;
		}
		return url;
	}

	public String getDocumentActionsDashboardEnable()
	{
		return workflowConfigurationManager.getDocumentActionsDashboardEnable().toString();
	}

	/**
	 * The value comes from the manager's getActionMenuEnabled, not from the field that
	 * setActionsMenuEnabled fills.
	 */
	public boolean isActionsMenuEnabled(){
		return workflowConfigurationManager.getActionMenuEnabled();
	}

	@ParameterSafe
	public void setActionsMenuEnabled(boolean actionsMenuEnabled) {
		this.actionsMenuEnabled = actionsMenuEnabled;
	}

	@ParameterSafe
	public void setDocumentActionsDashboardEnable(String documentActionsDashboardEnable)
	{
		this.documentActionsDashboardEnable = documentActionsDashboardEnable;
	}
}
