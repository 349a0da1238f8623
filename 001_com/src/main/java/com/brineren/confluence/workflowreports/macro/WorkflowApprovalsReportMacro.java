/*
 * Renders the workflow approvals report along the same path as the actions report. It needs no
 * lock because it works from a local options object and passes the report options to the base
 * buildReportFilters. It adds an isPreview flag to the Velocity context. For export formats, the
 * columns come from the comma-separated columnsToShow option.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.ApprovalsMacroParameters;
import com.brineren.confluence.workflowreports.manager.approvals.WorkflowApprovalsReportManager;
import com.brineren.confluence.workflowreports.model.ExportWorkflowApprovalReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowApprovalsReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowApprovalsReportOptionsCqlPresenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkflowApprovalsReportMacro extends BaseWorkflowReportMacro {

    private static final String APPROVALS_TEMPLATE = "/templates/reports/macros/approvals-report-macro.vm";
    private static final String EXPORT_APPROVALS_TEMPLATE = "/templates/reports/macros/export-approvals-report-macro.vm";

    protected ApprovalsMacroParameters options;
    private WorkflowApprovalsReportManager workflowApprovalsReportManager;

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {

        ApprovalsMacroParameters macroOptions = new ApprovalsMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
        // Kept in the field for subclasses; this method itself reads only the local copy.
        options = macroOptions;
        WorkflowApprovalsReportOptions approvalsReportOptions = macroOptions.getWorkflowApprovalsReportOptions();
        WorkflowReportFilters approvalsReportFilters = buildReportFilters(approvalsReportOptions);

        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowApprovalsReportOptionsCqlPresenter(approvalsReportOptions, objectMapper).present());
        contextMap.putAll(new WorkflowApprovalsReportFiltersJsonPresenter(approvalsReportFilters, objectMapper).present());
        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        // Computed before the send-email override, so it reflects the original output type.
        contextMap.put("isPreview", "preview".equals(renderContext.getOutputType()));

        if (Boolean.parseBoolean((String) renderContext.getParam(SEND_EMAIL_MACRO))) {
            renderContext.setOutputType("email");
        }

        // The output type, possibly just forced to email, selects between the interactive and the
        // export template.
        switch (renderContext.getOutputType()) {
            case "preview":
            case "display":
                return renderTemplate(contextMap, APPROVALS_TEMPLATE);
            case "email":
            case "pdf":
            case "word":
            case "html_export":
                return renderExportApprovalsReportTemplate(approvalsReportOptions, contextMap);
            default:
                return null;
        }
    }


    private String renderExportApprovalsReportTemplate(WorkflowApprovalsReportOptions options, Map<String, Object> contextMap) throws MacroException {
        Map<String, Object> renderMap = new HashMap<>();
        // The split with limit -1 keeps trailing empty items, and spaces are removed anywhere
        // inside a name; "approver, due date," yields "approver", "duedate" and "".
        List<String> columnsToShow = Stream.of(options.getColumnsToShow().split(",", -1)).map(column -> column.replace(" ", "")).collect(Collectors.toList());
        // Entries are built from the same options, plus the context map, that the interactive view
        // would use.
        List<ExportWorkflowApprovalReportEntry> reportEntries = workflowApprovalsReportManager.createReport(options, contextMap);
        renderMap.put("exportReport", reportEntries);
        renderMap.put("columnsToShow", columnsToShow);
        return renderTemplate(renderMap, EXPORT_APPROVALS_TEMPLATE);
    }


    public void setWorkflowApprovalsReportManager(WorkflowApprovalsReportManager workflowApprovalsReportManager) {
        this.workflowApprovalsReportManager = workflowApprovalsReportManager;
    }
}
