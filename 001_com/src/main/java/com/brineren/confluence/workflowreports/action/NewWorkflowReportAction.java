/*
 * Backs the space-level workflow report page. execute does no work; the page view pulls its data
 * through the public getters, and each getter rebuilds its JSON string from the injected services
 * on every call. The getters supply the saved column settings for the space, the space's state
 * names, the active workflows with their states, the read-ack column defaults and statuses, and
 * fixed key names the page uses. isPermitted narrows access according to the space's history
 * visibility, and the setters must hand in the services before any getter runs.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.dao.SpaceUIConfigDao;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.model.ReadAckSpaceReportSettings;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.readack.service.ReadAckSearchService;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.extractors.ApprovalsExtractor;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflow.spaceadmin.WorkflowSpaceAdminService;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.model.Workflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewWorkflowReportAction extends AbstractSpaceAction implements SpaceAware {
    /**
     * Key names given to the page through the matching getters below; changing a value changes the
     * identifier the page receives.
     */
    public static final String REPORT_SETTINGS_KEY = "reportColumnSettings";
    public static final String REPORT_FILTER_STATES_KEY = "filterStates";
    public static final String REPORT_FILTER_WORKFLOWS_KEY = "filterWorkflows";
    public static final String READACK_REPORT_SETTINGS_KEY = "readAckReportColumnSettings";
    public static final String READACK_REPORT_FILTER_STATUS_KEY = "readAckFilterStatus";
    public static final String READACK_REPORT_SHOW_READACK_TAB_KEY = "showReadAckReport";

    private final Logger log = LoggerFactory.getLogger(NewWorkflowReportAction.class);

    private AccessModeServiceWrapper accessModeServiceWrapper;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private SpaceUIConfigDao spaceUIConfigDao;
    private ApprovalsExtractor approvalsExtractor;
    private WorkflowSpaceAdminService workflowSpaceAdminService;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private DataExtractorManager dataExtractorManager;
    private ReadAckConfigManager readAckConfigManager;
    private ReadAckSearchService readAckSearchService;
    private WorkflowSearchService workflowSearchService;
    private DarkFeatureManager darkFeatureManager;

    /**
     * Returns SUCCESS without loading anything, because all report data is built on demand when
     * the view calls the getters.
     */
    public String execute(){
        return SUCCESS;
    }

    /**
     * Serializes the REST form of this space's saved UI config with Jackson; on an IOException
     * only the message is logged and null is returned, so the page gets no column settings.
     */
    private String buildReportColumnSettingsJSON(){
        try {
            return new ObjectMapper().writeValueAsString(spaceUIConfigDao.getSpaceUIConfig(getSpaceKey()).getRestSettings());
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    private String buildReportStateFilterJSON(){
        // Builds a JSON string array by hand. Each state goes through String.valueOf (a null state
        // becomes the text null) and is wrapped in quotes. List.toString then joins the items as
        // ["A", "B"], and an empty list gives []. Backslashes are escaped before quotes so that
        // the backslash added in front of a quote is not doubled again; for example Q"A is emitted
        // as "Q\"A" and C:\x as "C:\\x".
        return workflowSearchService.getSpaceStates(getSpaceKey())
                        .stream()
                        .map(s -> "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                        .collect(Collectors.toList()).toString();
    }

    /**
     * Lists the space's active workflows as JSON objects holding each name and its state names;
     * inactive workflows are skipped, and a space with none yields [].
     */
    private String buildReportWorkflowFilterJSON(){
        // The workflow filter is only offered in the Workflows app
        if(!workflowsFeatureManager.isWorkflowsApp()){
            // Outside the Workflows app the result is an empty string rather than a JSON array.
            return "";
        }

        List<Workflow> workflows = workflowSpaceAdminService.getWorkflows(getSpaceKey());

        List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<>();
        for(Workflow workflow : workflows) {
            if(workflow.isActive()) {
                RestSpaceReportFilterWorkflow restWorkflow = new RestSpaceReportFilterWorkflow();
                restWorkflow.name = workflow.getName();
                restWorkflow.states = workflow.getStateNames();
                restWorkflows.add(restWorkflow);
            }
        }

        // On a Jackson IOException only the message is logged and null is returned instead of the
        // list.
        try {
            return new ObjectMapper().writeValueAsString(restWorkflows);
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Uses a freshly constructed ReadAckSpaceReportSettings, so the columns are its defaults and
     * nothing stored for the space; null is returned if serialization fails.
     */
    private String buildReadAckColumnSettingsJSON(){
        try {
            return new ObjectMapper().writeValueAsString(new ReadAckSpaceReportSettings().getRestSettings());
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Quotes the string form of each PageStatusType value without escaping and joins them as a
     * bracketed list in enum declaration order.
     */
    private String buildReadAckStatusFilterJSON(){
        return Arrays.stream(ReadAckStatusType.PageStatusType.values())
                .map(s -> "\"" + s + "\"")
                .collect(Collectors.toList()).toString();
    }

    public String getReportStateFilter(){
        return buildReportStateFilterJSON();
    }


    public String getReportColumnSettings(){
        return buildReportColumnSettingsJSON();
    }

    public String getReportWorkflowFilter() {
        return buildReportWorkflowFilterJSON();
    }

    public String getReportColumnSettingsId(){
        return REPORT_SETTINGS_KEY;
    }

    public String getReportFilterStatesKey(){
        return REPORT_FILTER_STATES_KEY;
    }

    public String getReportFilterWorkflowsKey(){return REPORT_FILTER_WORKFLOWS_KEY;}

    public String getReadackReportSettingsKey(){return READACK_REPORT_SETTINGS_KEY;}

    public String getReadackReportFilterStatesKey(){return READACK_REPORT_FILTER_STATUS_KEY;}

    public String getReadackReportShowReadAckTabKey(){return READACK_REPORT_SHOW_READACK_TAB_KEY;}

    public String getReadackReportColumnSettings(){
        return buildReadAckColumnSettingsJSON();
    }

    public String getReadackStatusFilter(){
        return buildReadAckStatusFilterJSON();
    }

    /**
     * The dark feature flag is checked first, so the read-ack search for the space runs only when
     * the flag is enabled for all users.
     */
    public boolean showReadAckReport(){
        // Feature flag + readAck configurations exists
        return darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.readack.report.show") && readAckSearchService.spaceHasReadAck(space.getKey());
    }

    @Override
    public boolean isPermitted(){

        // The parent check is evaluated before entering the exemption, and the lambda uses its
        // captured result, so it runs under the normal access mode.
        boolean superIsPermitted = super.isPermitted();
    	
        // The visibility lookup runs under the read-only exemption.
        return accessModeServiceWrapper.withReadOnlyAccessExemption(()-> {
        	WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getSpaceKey());
	        // CONTRIBUTORS additionally requires EDITSPACE and ANY requires VIEWSPACE. Any other
	        // value, including null (equals is called on the constants), falls back to the parent
	        // result alone.
	        if(WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)){
	            return superIsPermitted && spacePermissionManager.hasPermission("EDITSPACE", space, AuthenticatedUserThreadLocal.get());
	        }
            else if(WorkflowVisibilityInternal.ANY.equals(visibility)){
                return superIsPermitted && spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get());
            }
	        else
        	    return superIsPermitted;
    	});
    }

    /**
     * True for holders of SETSPACEPERMISSIONS on this space or for Confluence administrators; the
     * administrator lookup is skipped when the first check passes.
     */
    public boolean isSpaceAdmin(){
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, getAuthenticatedUser())
                || permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    /**
     * Lets the page tell whether the data extractor's populator task is still running.
     */
    public boolean isPopulatorTaskRunning(){
        return dataExtractorManager.isPopulatorTaskRunning();
    }

    /**
     * This override and the next both return true, so the action requires a space and view
     * permission on it.
     */
    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    /**
     * Setters are filled by dependency injection; each service used above must be set before the
     * getters or isPermitted run.
     */
    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setAccessModeServiceWrapper(AccessModeServiceWrapper accessModeServiceWrapper) {
    	this.accessModeServiceWrapper = accessModeServiceWrapper;
    }

    public void setSpaceUIConfigDao(SpaceUIConfigDao spaceUIConfigDao) {
        this.spaceUIConfigDao = spaceUIConfigDao;
    }

    public void setWorkflowSpaceAdminService(WorkflowSpaceAdminService workflowSpaceAdminService) {
        this.workflowSpaceAdminService = workflowSpaceAdminService;
    }

    public void setApprovalsExtractor(ApprovalsExtractor approvalsExtractor) {
        this.approvalsExtractor = approvalsExtractor;
    }

    public void setDataExtractorManager(DataExtractorManager dataExtractorManager){ this.dataExtractorManager = dataExtractorManager;}

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager){this.workflowsFeatureManager = workflowsFeatureManager;}
    public void setReadAckConfigManager(ReadAckConfigManager readAckConfigManager){this.readAckConfigManager = readAckConfigManager;}
    public void setReadAckSearchService(ReadAckSearchService readAckSearchService){this.readAckSearchService = readAckSearchService;}
    public void setWorkflowSearchService(WorkflowSearchService workflowSearchService){this.workflowSearchService = workflowSearchService;}
    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager){this.darkFeatureManager = darkFeatureManager;}

}
