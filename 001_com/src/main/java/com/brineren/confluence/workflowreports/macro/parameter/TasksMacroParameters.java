/*
 * Parses and checks the parameters of the workflow tasks report macro. The constructor resolves
 * the current page, keeps only the tasks-report parameters from the raw map, runs every mapper
 * over each parameter and then every validator, and stores the outcome as tasks report options.
 * The tasks report macro reads these options to build its filters and context. A failing validator
 * throws MacroException, so construction fails and no options are produced.
 */
package com.brineren.confluence.workflowreports.macro.parameter;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ColumnsParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.DefaultValuesParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.FieldListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.PageParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SpaceParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.StringListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.UsernameParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.TasksReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.PageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TasksMacroParameters extends MacroParameters {

  /**
   * Built once in the constructor from the mapped and validated parameters.
   */
  private final WorkflowTasksReportOptions options;
  private final WorkflowsFeatureManager workflowsFeatureManager;
  private final UserAccessor userAccessor;
  private final PageManager pageManager;

  public TasksMacroParameters(Map parameters,
                              RenderContext renderContext,
                              WorkflowsFeatureManager workflowsFeatureManager,
                              UserAccessor userAccessor,
                              PageManager pageManager) throws MacroException {
    super(parameters, renderContext);
    this.workflowsFeatureManager = workflowsFeatureManager;
    this.userAccessor = userAccessor;
    this.pageManager = pageManager;

    AbstractPage page = null;
    // The page is only looked up in a page context with a page present; otherwise null reaches the
    // space and page mappers. The latest version is used rather than the version being rendered.
    if (renderContext instanceof PageContext && getAbstractPage() != null) {
      page = getAbstractPage().getLatestVersion();
    }

    // Only parameters that the tasks report model knows are taken from the raw entries.
    List<ReportParameter> reportParameters = TasksReportParameters.getFiltersFrom(parameters.entrySet());
    // Mappers run before validators so that validators check the mapped values; the options are
    // built last.
    applyParameterMappers(reportParameters, page);
    applyParametersValidators(reportParameters);

    this.options = new WorkflowTasksReportOptions(reportParameters);
  }

  private void applyParametersValidators(List<ReportParameter> reportParameters) throws MacroException {
    // Items per page is bounded by 1 and 500 here; unlike the states and approvals reports, this
    // report has no columns validator.
    List<ParameterValidator> validators = new ArrayList<>(Arrays.asList(
            new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()),
            new PageParameterValidator(workflowsFeatureManager.getPluginKey())
    ));

    // The first validator that throws ends the loop and the constructor.
    for (ReportParameter parameter : reportParameters) {
      for (ParameterValidator validator : validators) {
        validator.validate(parameter);
      }
    }
  }

  private void applyParameterMappers(List<ReportParameter> reportParameters, AbstractPage page) {
    // Mappers are applied in this order to every parameter, the defaults mapper first, each
    // changing the parameter in place for the next.
    List<ParameterMapper> mappers = new ArrayList<>(Arrays.asList(
            new DefaultValuesParameterMapper(),
            new SpaceParameterMapper(page),
            new ColumnsParameterMapper(),
            new PageParameterMapper(pageManager, page),
            new FieldListParameterMapper(),
            new StringListParameterMapper(),
            new UsernameParameterMapper(userAccessor)
    ));

    for (ReportParameter param : reportParameters) {
      mappers.forEach(mapper -> mapper.map(param));
    }
  }

  /**
   * Returns the options built in the constructor; read by the tasks report macro on each render.
   */
  public WorkflowTasksReportOptions getWorkflowReportOptions() {
    return options;
  }

}
