/*
 * Renders the workflow state report macro. execute parses the macro parameters with
 * StateMacroParameters and builds report filters. It then fills a Velocity context with the CQL
 * and filter JSON presenters' output, and picks the interactive template or an export rendering
 * from the output type. The export path builds the column list and gets entries from
 * WorkflowStateReportManager. When there are too many columns, it splits the entries into pages.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.StateMacroParameters;
import com.brineren.confluence.workflowreports.manager.state.WorkflowStateReportManager;
import com.brineren.confluence.workflowreports.model.ExportWorkflowStateReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowStateReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowStateReportOptionsCqlPresenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Implementation for Workflow State Report Macro
 *
 */
public class WorkflowStateReportMacro extends BaseWorkflowReportMacro {

    private static final String STATES_TEMPLATE = "/templates/reports/macros/states-report-macro.vm";
    private static final String EXPORT_STATES_TEMPLATE = "/templates/reports/macros/export-states-report-macro.vm";
    /**
     * More columns than this switch the export to chunks of LANDSCAPE_EXPORT_MAX_ENTRIES entries;
     * the value is also passed to the template as verticalLayoutMaxColumnNumber.
     */
    public static final int EXPORT_MAX_COLUMN_NUMBER = 12;
    public static final int LANDSCAPE_EXPORT_MAX_ENTRIES = 11;

    protected StateMacroParameters options;
    private WorkflowStateReportManager workflowStateReportManager;

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {

        StateMacroParameters macroOptions = new StateMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
        // The options field is replaced on each execute call, so it holds the parameters of the
        // most recent rendering.
        options = macroOptions;
        WorkflowStatesReportOptions statesReportOptions = macroOptions.getWorkflowStatesReportOptions();
        WorkflowReportFilters statesReportFilters = buildReportFilters(macroOptions.getWorkflowStatesReportOptions());

        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowStateReportOptionsCqlPresenter(statesReportOptions, objectMapper).present());
        contextMap.putAll(new WorkflowStateReportFiltersJsonPresenter(statesReportFilters, objectMapper).present());
        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        contextMap.put("isPreview", "preview".equals(renderContext.getOutputType()));

        // A send-email value of "true" in any case switches the output to email, which takes the
        // export branch; a missing value parses as false.
        if (Boolean.parseBoolean((String) renderContext.getParam("send-email"))) {
            renderContext.setOutputType("email");
        }

        // Preview and display use the interactive template. Word, PDF, HTML export and email use
        // the export rendering. Any other output type returns null.
        switch (renderContext.getOutputType()) {
            case "preview":
            case "display":
                return renderTemplate(contextMap, STATES_TEMPLATE);
            case "word":
            case "pdf":
            case "html_export":
            case "email":
                return renderExportStatesReportTemplate(statesReportOptions, contextMap);
        }

        return null;
    }

    private String renderExportStatesReportTemplate(WorkflowStatesReportOptions options, Map<String, Object> contextMap) throws MacroException {
        Map<String, Object> renderMap = new HashMap<>();
        // The -1 limit keeps empty entries, and all spaces are removed. Example: "title, state
        // ,approvals" becomes [title, state, approvals] before the filter below.
        List<String> columnsToShow = Stream.of(options.getColumnsToShow().split(",", -1))
                .map(column -> column.replace(" ", ""))
                .collect(Collectors.toList());

        // Approval columns are never shown in exports.
        columnsToShow.removeIf(column -> column.equals("approvals") || column.equals("approvalstatus"));

        List<ExportWorkflowStateReportEntry> reportEntries = workflowStateReportManager.createReport(options, contextMap);
        renderMap.put("exportReport", columnsToShow.size() > EXPORT_MAX_COLUMN_NUMBER ? chunkList(reportEntries, LANDSCAPE_EXPORT_MAX_ENTRIES) : reportEntries);
        renderMap.put("columnsToShow", columnsToShow);
        renderMap.put("verticalLayoutMaxColumnNumber", EXPORT_MAX_COLUMN_NUMBER);

        return renderTemplate(renderMap, EXPORT_STATES_TEMPLATE);
    }

    private List<List<ExportWorkflowStateReportEntry>> chunkList(List<ExportWorkflowStateReportEntry> originalList, int chunkSize) {
        // Ceiling division gives the chunk count. Example: 25 entries with size 11 give (25+10)/11
        // = 3 chunks covering 0–11, 11–22 and 22–25. An empty list gives no chunks.
        return IntStream.range(0, (originalList.size() + chunkSize - 1) / chunkSize)
                .mapToObj(i -> originalList.subList(i * chunkSize, Math.min((i + 1) * chunkSize, originalList.size())))
                .collect(Collectors.toList());
    }

    public void setWorkflowStateReportManager(WorkflowStateReportManager workflowStateReportManager) {
        this.workflowStateReportManager = workflowStateReportManager;
    }
}
