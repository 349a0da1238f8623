/*
 * Renders the workflow tasks report macro. The macro parameters are parsed into task report
 * options, filters are built from those options, and both are turned by presenters into entries of
 * a Velocity context. Display and preview outputs render the interactive template from that full
 * context. Word, PDF, HTML export and email outputs instead ask the task report manager for
 * ready-made rows and render a static table. The report manager must be set through its setter
 * before execute is called, and each call overwrites the stored parameters.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.TasksMacroParameters;
import com.brineren.confluence.workflowreports.manager.tasks.WorkflowTaskReportManager;
import com.brineren.confluence.workflowreports.model.ExportWorkflowTaskReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowTasksReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowTasksReportOptionsCqlPresenter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowTaskReportMacro extends BaseWorkflowReportMacro {
  private static final String TASKS_TEMPLATE = "/templates/reports/macros/tasks-report-macro.vm";
  private static final String EXPORT_TASK_TEMPLATE = "/templates/reports/macros/export-task-report-macro.vm";
  /**
   * Column keys handed to the export template, in the order given here; one list is shared by
   * every render.
   */
  private static List<String> COLUMNSTOSHOW =
          Arrays.asList(
                  "title", "state", "task", "status", "assignedby", "assigned", "assignedto", "duedate", "timespent"
          );

  protected TasksMacroParameters options;
  private WorkflowTaskReportManager workflowTaskReportManager;

  @Override
  public String execute(Map parameters, RenderContext renderContext) throws MacroException {
    TasksMacroParameters macroOptions =
            new TasksMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
    // Kept in a protected field, so the instance holds the parameters of the most recent execute
    // call only.
    this.options = macroOptions;
    WorkflowTasksReportOptions tasksReportOptions = macroOptions.getWorkflowReportOptions();

    WorkflowReportFilters reportFilters = buildReportFilters(tasksReportOptions);
    Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
    contextMap.putAll(new WorkflowTasksReportOptionsCqlPresenter(tasksReportOptions, objectMapper).present());
    contextMap.putAll(new WorkflowTasksReportFiltersJsonPresenter(reportFilters, objectMapper).present());
    contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
    contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
    // Computed before the send-email override below, so it reflects the output type the page was
    // first rendered with.
    contextMap.put("isPreview", "preview".equals(renderContext.getOutputType()));

    // A missing param parses as false, and only text equal to "true" (any case) switches the
    // output type to email, which sends the render down the export branch.
    if (Boolean.parseBoolean((String) renderContext.getParam("send-email"))) {
      renderContext.setOutputType("email");
    }

    switch (renderContext.getOutputType()) {
      case "preview":
      case "display":
        return renderTemplate(contextMap, TASKS_TEMPLATE);
      case "word":
      case "pdf":
      case "html_export":
      case "email":
        return renderExportTaskReportTemplate(tasksReportOptions, contextMap);
      // Any other output type renders nothing and returns null.
      default:
        return null;
    }
  }

  /**
   * The manager receives the full presenter context alongside the options, but only the resulting
   * rows and the fixed column list reach the export template.
   */
  private String renderExportTaskReportTemplate(WorkflowTasksReportOptions options, Map<String, Object> contextMap)
          throws MacroException {
    Map<String, Object> renderMap = new HashMap<>();
    List<ExportWorkflowTaskReportEntry> reportEntries = workflowTaskReportManager.createReport(options, contextMap);
    renderMap.put("exportReport", reportEntries);
    renderMap.put("columnsToShow", COLUMNSTOSHOW);

    return renderTemplate(renderMap, EXPORT_TASK_TEMPLATE);
  }

  public void setWorkflowTaskReportManager(WorkflowTaskReportManager workflowTaskReportManager) {
    this.workflowTaskReportManager = workflowTaskReportManager;
  }
}
