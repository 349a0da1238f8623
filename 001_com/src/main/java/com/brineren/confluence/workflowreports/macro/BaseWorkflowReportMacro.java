/*
 * Shared base for the workflow report macros. It adapts the XHTML macro entry point to the older
 * render-context execute method that subclasses implement, finds the current space key, and builds
 * the state and workflow filter lists for a report. Filters are filled only when the options name
 * a single space. States come from the search service. Active workflows, with their names and
 * state names, come from the workflow service, and only when the feature manager reports the full
 * or lite workflows app. Collaborators arrive through setters, and subclasses share objectMapper
 * with their presenters.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflowreports.model.CommonWorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.workflow.model.Workflow;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseWorkflowReportMacro extends NoBodyBaseMacro implements Macro {

    /**
     * Render-context parameter key that subclasses read; when its value parses as true, they force
     * the output type to email before choosing a template.
     */
    public static final String SEND_EMAIL_MACRO = "send-email";

    protected AdhocWorkflowsLicenseManager licenseManager;
    protected WorkflowsFeatureManager workflowsFeatureManager;
    protected WorkflowSearchService workflowSearchService;
    protected WorkflowService workflowService;

    @ComponentImport
    protected PageManager pageManager;
    @ComponentImport
    protected UserAccessor userAccessor;

    protected final ObjectMapper objectMapper = new ObjectMapper();


    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {

        try {
            // Delegates to the two-argument execute that subclasses implement, using the page
            // context of the conversion.
            return execute(parameters, conversionContext.getPageContext());
        } catch (MacroException e) {
            // Keeps the original message and cause so the failure stays traceable through the
            // newer macro API.
            throw new MacroExecutionException(e.getMessage(), e);
        }
    }

    public String getCurrentSpaceKey(final RenderContext renderContext) throws MacroException {
        // Returns null when the render context is not a PageContext or has no page context, so
        // callers must accept a missing space key.
        if (renderContext instanceof PageContext && getPageContext(renderContext) != null) {
            return getPageContext(renderContext).getSpaceKey();
        }

        return null;
    }

    /**
     * INTERNAL METHODS
     **/

    WorkflowReportFilters buildReportFilters(final CommonWorkflowReportOptions options){
        // Both lists come back empty, never null, when the options cover several spaces or none.
        final List<String> states = getReportFilter(options);
        final List<RestSpaceReportFilterWorkflow> workflows = getReportWorkflowFilter(options);
        return new WorkflowReportFilters(states, workflows);
    }

    protected List<String> getReportFilter(final CommonWorkflowReportOptions options) {
        final List<String> spaceStates = new ArrayList<>();

        // For a multi-space report no states are fetched, so the returned list stays empty.
        if (options.isSingleSpace()) {
            spaceStates.addAll(workflowSearchService.getSpaceStates(options.getFirstSpaceKey()));
        }

        return spaceStates;
    }

    protected List<RestSpaceReportFilterWorkflow> getReportWorkflowFilter(final CommonWorkflowReportOptions options) {
        final List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<>();

        // Without either workflows app the workflow filter is always empty, whatever the space
        // selection.
        if (workflowsFeatureManager.isWorkflowsApp() || workflowsFeatureManager.isWorkflowsLiteApp()) {
            final List<Workflow> workflows = new ArrayList<>();

            if (options.isSingleSpace()) {
                workflows.addAll(workflowService.getWorkflows(options.getFirstSpaceKey()));
            }

            for (Workflow workflow : workflows) {
                // Inactive workflows are skipped; a space with three workflows, one inactive,
                // yields two filter entries.
                if (workflow.isActive()) {
                    final RestSpaceReportFilterWorkflow restWorkflow = new RestSpaceReportFilterWorkflow();
                    restWorkflow.name = workflow.getName();
                    restWorkflow.states = workflow.getStateNames();
                    restWorkflows.add(restWorkflow);
                }
            }
        }

        return restWorkflows;
    }


    public String getWorkflowLicenseMessageHtml() {
        // The HTML message comes straight from the current license status, so its wording tracks
        // the license state.
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    /**
     * GETTERS / SETTERS / OVERRIDES
     **/

    @Override
    public boolean isInline() {
        // Matches the INLINE output type below.
        return true;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager){this.licenseManager = licenseManager;}

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void setWorkflowSearchService(WorkflowSearchService workflowSearchService) {
        this.workflowSearchService = workflowSearchService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setPageManager(PageManager pageManager) {this.pageManager = pageManager;}

    public void setUserAccessor(UserAccessor userAccessor) {this.userAccessor = userAccessor;}

}
