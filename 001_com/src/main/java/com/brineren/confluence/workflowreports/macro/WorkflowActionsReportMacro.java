/*
 * Renders the workflow actions report. While holding this instance's lock, it parses the
 * parameters into the options field, takes the report options and builds the filters from that
 * field. Presenters then turn the options into CQL-related entries and the filters into JSON
 * inside a Velocity context. The output type decides the rest. Preview and display render the
 * interactive template. Email, pdf, word and html_export render the export template with entries
 * from the report manager and a fixed column list. Any other type returns null.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflowreports.macro.parameter.ActionsMacroParameters;
import com.brineren.confluence.workflowreports.manager.actions.WorkflowActionsReportManager;
import com.brineren.confluence.workflowreports.model.ExportWorkflowActionsReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowActionsReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowActionsReportOptionsCqlPresenter;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowActionsReportMacro extends BaseWorkflowReportMacro {

    private static final String ACTIONS_TEMPLATE = "/templates/reports/macros/actions-report-macro.vm";
    private static final String EXPORT_ACTIONS_TEMPLATE = "/templates/reports/macros/export-actions-report-macro.vm";
    /**
     * Fixed columns for exported actions reports; unlike approvals, they are not taken from the
     * macro options.
     */
    private static List<String> COLUMNSTOSHOW = Arrays.asList("action","assignedby", "assignmentdate", "duedate", "appearson");

    /**
     * Written on each execution and read by the filter methods below, which rely on execute having
     * set it first.
     */
    protected ActionsMacroParameters options;

    private WorkflowActionsReportManager workflowActionsReportManager;

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {

        WorkflowActionsReportOptions actionsReportOptions;
        WorkflowReportFilters actionsReportFilters;
        // The lock keeps the options written here and the options read by the filter methods
        // together within one call when the same macro instance runs concurrently.
        synchronized (this) {
            options = new ActionsMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
            actionsReportOptions = options.getWorkflowActionsReportOptions();
            actionsReportFilters = buildReportFilters();
        }

        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowActionsReportOptionsCqlPresenter(actionsReportOptions, objectMapper).present());
        // Filter JSON is merged after the option entries, so on a shared key the filter value
        // wins.
        contextMap.putAll(new WorkflowActionsReportFiltersJsonPresenter(actionsReportFilters, objectMapper).present());
        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());

        // A missing parameter gives parseBoolean(null), which is false, so the output type is left
        // alone.
        if (Boolean.parseBoolean((String) renderContext.getParam(SEND_EMAIL_MACRO))) {
            renderContext.setOutputType("email");
        }

        switch (renderContext.getOutputType()) {
            case "preview":
            case "display":
                return renderTemplate(contextMap, ACTIONS_TEMPLATE);
            case "email":
            case "pdf":
            case "word":
            case "html_export":
                // Export formats get a static list of entries instead of the interactive report.
                return renderExportActionsReportTemplate(actionsReportOptions, contextMap);
            default:
                return null;
        }
    }

    /**
     * Parameterless overload that reads the options field rather than taking options like the base
     * method.
     */
    private WorkflowReportFilters buildReportFilters() {
        final List<String> states = getReportStatesFilter();
        final List<RestSpaceReportFilterWorkflow> workflows = getReportWorkflowFilter();
        return new WorkflowReportFilters(states, workflows);
    }


    protected List<String> getReportStatesFilter() {
        final List<String> spaceStates = new ArrayList<>();

        // States are fetched only for a single-space report; otherwise the list stays empty.
        if (options.getWorkflowActionsReportOptions().isSingleSpace()) {
            spaceStates.addAll(workflowSearchService.getSpaceStates(options.getWorkflowActionsReportOptions().getFirstSpaceKey()));
        }

        return spaceStates;
    }

    protected List<RestSpaceReportFilterWorkflow> getReportWorkflowFilter() {
        final List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<>();

        // Without either workflows app no workflows are listed.
        if (workflowsFeatureManager.isWorkflowsApp() || workflowsFeatureManager.isWorkflowsLiteApp()) {
            final List<Workflow> workflows = new ArrayList<>();

            if (options.getWorkflowActionsReportOptions().isSingleSpace()) {
                workflows.addAll(workflowService.getWorkflows(options.getWorkflowActionsReportOptions().getFirstSpaceKey()));
            }

            for (Workflow workflow : workflows) {
                // Only active workflows appear in the filter.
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

    private String renderExportActionsReportTemplate(WorkflowActionsReportOptions options, Map<String, Object> contextMap) throws MacroException {
        Map<String, Object> renderMap = new HashMap<>();
        // The manager also receives the Velocity context holding the presented options and
        // filters.
        List<ExportWorkflowActionsReportEntry> reportEntries = workflowActionsReportManager.createReport(options, contextMap);
        renderMap.put("exportReport", reportEntries);
        renderMap.put("columnsToShow", COLUMNSTOSHOW);
        return renderTemplate(renderMap, EXPORT_ACTIONS_TEMPLATE);
    }

    public void setWorkflowActionsReportManager(WorkflowActionsReportManager workflowActionsReportManager) {
        this.workflowActionsReportManager = workflowActionsReportManager;
    }

}
