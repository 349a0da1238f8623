/*
 * Space-admin action that shows and saves a space's workflow settings: default draft view, tasks
 * mode, history visibility, macro transform, approval reset on page update and the actions menu.
 * execute preloads a few form values, and the remaining ones are read live through getters.
 * updateSpaceConfiguration writes the submitted values through WorkflowConfigurationManager
 * between two createConfigMap snapshots and publishes a SpaceWorkflowConfigurationUpdatedEventImpl
 * only when they differ. The option-list getters build value/label pairs whose DEFAULT label names
 * the global setting. Access needs application or space ADMINISTER permission, and the managers
 * arrive through setter injection.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.core.util.PairType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowConfigurationUpdatedEventImpl;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SpaceConfigurationAction extends AbstractSpaceAction implements SpaceAware
{
	/**
	 * Form value meaning no space override for the actions menu. It round-trips between
	 * getActionsMenuEnabled, getActionsMenuEnableList and updateSpaceConfiguration.
	 */
	private static final String DEFAULT = "DEFAULT"; 

    protected WorkflowConfigurationManager workflowConfigurationManager;
    @ComponentImport
    protected EventPublisher eventPublisher;
    private AdhocWorkflowsLicenseManager licenseManager;

    @ComponentImport
    private DarkFeatureManager darkFeatureManager;

    /**
     * Bound from the submitted form by the setters below and read by updateSpaceConfiguration.
     * execute also prefills draftView and resetApproval.
     */
    protected boolean draftView;
    protected String tasksMode;
    private String licenseStatusMessage;
    protected String workflowVisibility;
    protected String macroTransformEnable;
    protected String resetApproval;
    protected String actionsMenuEnabled;

    /**
     * Only draftView, resetApproval and the license message are preloaded here. The other selects
     * take their current values from getters that query the manager.
     */
    public String execute() throws Exception
    {
        draftView = workflowConfigurationManager.isViewDraftByDefault(space);
        // Kept as the enum's string so the select can match it against the keys from
        // getResetApprovalList.
        resetApproval = workflowConfigurationManager.getResetApprovalStatus(getSpaceKey(), false).toString();
        licenseStatusMessage = licenseManager.getLicenseStatus().getMessageHtml();
        return "success";
    }

    @ReadOnlyAccessBlocked
    public String updateSpaceConfiguration()
    {
        // Snapshot taken before any write, compared later with one taken after all writes to
        // decide whether an event is published.
        Map<String, String> existingConfig = createConfigMap();

        workflowConfigurationManager.setViewDraftByDefault(space, draftView);
        // tasksMode and resetApproval go through Enum.valueOf, which throws on null or an unknown
        // name. A throw there leaves the writes already made in place, and no event is sent.
        workflowConfigurationManager.setTasksMode(getSpaceKey(), TasksMode.valueOf(tasksMode));    
        workflowConfigurationManager.setHistoryVisibility(getSpaceKey(), WorkflowVisibilityInternal.parse(workflowVisibility));
        workflowConfigurationManager.setResetApprovalStatus(getSpaceKey(), PageUpdateResetApprovalStatus.valueOf(resetApproval));
        
        // Macro transform is optional in the submission: a blank value leaves the stored setting
        // untouched.
        if ( StringUtils.isNotBlank(macroTransformEnable)) {
           workflowConfigurationManager.setMacroTransformEnable(getSpaceKey(), MacroTransformStatus.valueOf(this.macroTransformEnable));
        }
        
        // Null means the field was not submitted, so nothing changes. DEFAULT stores null, which
        // getActionsMenuEnabled reads back as DEFAULT. Any other value goes through
        // Boolean.parseBoolean, so "TRUE" becomes true while "yes" or "1" become false.
        if ( actionsMenuEnabled != null ) {
        	if ( DEFAULT.equals(actionsMenuEnabled)) {
        		workflowConfigurationManager.setActionsMenuEnabled(null, getSpaceKey());
        	} else {
        		workflowConfigurationManager.setActionsMenuEnabled(Boolean.parseBoolean(actionsMenuEnabled), getSpaceKey());
        	}
        }

        Map<String, String> newConfig = createConfigMap();

        // Map equality compares every key and value, so one changed setting among the snapshot's
        // five is enough to publish, and a save with no change publishes nothing.
        if(!existingConfig.equals(newConfig))
        {
            SpaceWorkflowConfigurationUpdatedEventImpl configEvent = new SpaceWorkflowConfigurationUpdatedEventImpl(this.space, existingConfig,newConfig);
            eventPublisher.publish(configEvent);
        }

        return "success";
    }

    /**
     * Snapshot of five space-level settings as strings. They are read back from the manager rather
     * than from the form fields, so the snapshot reflects what is actually stored.
     */
    protected Map<String, String> createConfigMap()
    {
        Map<String, String> configMap = new HashMap<String, String>();
        configMap.put("draftView", Boolean.toString(workflowConfigurationManager.isViewDraftByDefault(space)));
        configMap.put("taskMode", workflowConfigurationManager.getTasksMode(getSpaceKey(), false).toString());
        configMap.put("workflowVisibility",workflowConfigurationManager.getHistoryVisibility(getSpaceKey(), false).toString());
        configMap.put("includeMacroTransform", workflowConfigurationManager.getMacroTransformEnable(getSpaceKey(), false).toString());
        configMap.put("approvalReset", workflowConfigurationManager.getResetApprovalStatus(getSpaceKey(), false).toString());
        return configMap;
    }

    private boolean isConfluenceAdministrator()
    {
        // Checks application-wide ADMINISTER against the application target rather than against
        // this space.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isPermitted()
    {
        // Besides the base action's checks, the user must be a Confluence administrator or hold
        // ADMINISTER on this space.
        return super.isPermitted() && (isConfluenceAdministrator() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        return true;
    }

    @Override
    public boolean isSpaceRequired()
    {
        return true;
    }

    public List<TasksMode> getTasksModes()
    {
        // All enum constants in declaration order, used to fill the tasks-mode select.
        return Arrays.asList(TasksMode.values());
    }

    public List<WorkflowVisibilityInternal> getWorkflowVisibilities() {
        return Arrays.asList(WorkflowVisibilityInternal.values());
    }

    public TasksMode getCurrentTasksMode()
    {
        return workflowConfigurationManager.getTasksMode(getSpaceKey(), false);
    }

    public TasksMode getGlobalTasksMode()
    {
        // A null space key asks the manager for the global tasks mode, shown alongside the space
        // value.
        return workflowConfigurationManager.getTasksMode(null, false);
    }

    public WorkflowVisibilityInternal getCurrentWorkflowVisibility() {
        return workflowConfigurationManager.getHistoryVisibility(getSpaceKey(), false);
    }

    public WorkflowVisibilityInternal getGlobalWorkflowVisibility() {
        return workflowConfigurationManager.getHistoryVisibility();
    }

    @HtmlSafe
    public String getLicenseStatusMessage()
    {
        return licenseStatusMessage;
    }
    
    /**
     * Returns the current space setting to transform macro based on share settings.
     */
    public String getMacroTransformEnable() {
    	// Returned as the enum's string so the select can match a key from
    	// getMacroTransformEnableList.
    	return workflowConfigurationManager.getMacroTransformEnable(getSpaceKey(), false).toString();    	
    }
    
    /**
     * Returns a list of options for macro transform.
     */
    public List<PairType> getMacroTransformEnableList()
    {
    	List<PairType> transformOptions = new ArrayList<>();
    	// The label key is built from the global value's string, so a global ENABLED gives
    	// "...macrotransform.ENABLED". That text is then inserted into the DEFAULT label.
    	String globalDefault = getText("brineren.awp.space.settings.macrotransform." + workflowConfigurationManager.getMacroTransformEnable().toString());
    	String defaultL18n = getText("brineren.awp.space.settings.macrotransform.DEFAULT", new String[] { globalDefault });
    	
    	// Keys are the enum strings that updateSpaceConfiguration later turns back into constants
    	// with valueOf.
    	transformOptions.add(new PairType(MacroTransformStatus.DEFAULT.toString(), defaultL18n));
    	transformOptions.add(new PairType(MacroTransformStatus.DISABLED.toString(), getText("brineren.awp.space.settings.macrotransform.DISABLED")));
    	transformOptions.add(new PairType(MacroTransformStatus.ENABLED.toString(), getText("brineren.awp.space.settings.macrotransform.ENABLED")));
		return transformOptions;
    }

    public List<PairType> getResetApprovalList()
    {
    	List<PairType> options = new ArrayList<>();
    	// Same scheme as macro transform: the global value picks a label key, and that label's
    	// text is inserted into the DEFAULT entry.
    	String globalDefault = getText("brineren.awp.space.settings.resetapproval." + workflowConfigurationManager.getResetApprovalStatus().toString());
    	String defaultL18n = getText("brineren.awp.space.settings.resetapproval.DEFAULT", new String[] { globalDefault });

    	options.add(new PairType(PageUpdateResetApprovalStatus.DEFAULT.toString(), defaultL18n));
    	options.add(new PairType(PageUpdateResetApprovalStatus.RESET.toString(), getText("brineren.awp.space.settings.resetapproval.RESET")));
    	options.add(new PairType(PageUpdateResetApprovalStatus.IGNORE.toString(), getText("brineren.awp.space.settings.resetapproval.IGNORE")));
		return options;
    }

    public List<PairType> getActionsMenuEnableList()
    {
    	List<PairType> actionMenuOptions = new ArrayList<>();
    	
		// Global actions-menu state as enabled/disabled text, inserted into the DEFAULT label so
		// the choice shows what the space would inherit.
		String globalDefault = workflowConfigurationManager.getActionMenuEnabled() ? getText("approvalsworkflow.configuration.enabled")
				: getText("approvalsworkflow.configuration.disabled");

		String defaultL18n = getText("approvalsworkflow.advanced.configuration.actionsMenu." + DEFAULT, new String[] { globalDefault });

		// Keys are DEFAULT, "true" and "false", the three values updateSpaceConfiguration maps to
		// null, true and false.
		actionMenuOptions.add(new PairType(DEFAULT, defaultL18n));
		actionMenuOptions.add(new PairType("true", getText("approvalsworkflow.configuration.enabled")));
		actionMenuOptions.add(new PairType("false", getText("approvalsworkflow.configuration.disabled")));
		return actionMenuOptions;
    }
    
    @ParameterSafe
    public void setResetApproval(String resetApproval) {
        this.resetApproval = resetApproval;
    }    

    @ParameterSafe
    public void setTasksMode(String tasksMode)
    {
        this.tasksMode = tasksMode;
    }

    @ParameterSafe
    public void setWorkflowVisibility(String workflowVisibility) {
        this.workflowVisibility = workflowVisibility;
    }
    
    @ParameterSafe
    public void setMacroTransformEnable(String macroTransformEnable) {
        this.macroTransformEnable = macroTransformEnable;
    }

    @ParameterSafe
    public void setDraftView(boolean draftView)
    {
        this.draftView = draftView;
    }
    
    public String getActionsMenuEnabled() {
    	// A null space value means no override and is reported as DEFAULT so the select shows that
    	// option. Otherwise the value becomes "true" or "false".
    	Boolean actionMenuEnabled = workflowConfigurationManager.getActionMenuEnabled(getSpaceKey(), false);
    	if ( Objects.isNull(actionMenuEnabled)) {
    		return DEFAULT;
    	} else {
    		return actionMenuEnabled.toString(); 
    	}
    	
    }
    
    @ParameterSafe
    public void setActionsMenuEnabled(String actionsMenuEnabled) {
        this.actionsMenuEnabled = actionsMenuEnabled;
    }

    /**
     * Setter injection; the manager must be set before execute or any getter that reads
     * configuration.
     */
    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    public DarkFeatureManager getDarkFeatureManager() {
        return darkFeatureManager;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    public boolean isDraftView()
    {
        return draftView;
    }
    
    public String getResetApproval() {
        return resetApproval;
    }
}
