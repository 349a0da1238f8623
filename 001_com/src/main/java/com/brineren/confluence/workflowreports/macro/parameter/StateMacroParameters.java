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
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SortOrderParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SortParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SpaceParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.StringListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.UsernameParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.PageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.StatesReportColumnsValidator;
import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses and checks the parameters of the workflow states report macro. The constructor resolves
 * the current page and keeps only the states-report parameters from the raw map. It then runs
 * every mapper, including sort and sort-order mappers that the other report types lack, over each
 * parameter. After that every validator runs, including a states columns validator, and the result
 * is stored as states report options. A failing validator throws MacroException from the
 * constructor, so no options exist for invalid input.
 */
public class StateMacroParameters extends MacroParameters {

  /**
   * Set once in the constructor and never changed afterwards.
   */
  private final WorkflowStatesReportOptions options;
  private final WorkflowsFeatureManager workflowsFeatureManager;
  private final UserAccessor userAccessor;
  private final PageManager pageManager;

  public StateMacroParameters(Map parameters,
                              RenderContext renderContext,
                              WorkflowsFeatureManager workflowsFeatureManager,
                              UserAccessor userAccessor,
                              PageManager pageManager) throws MacroException {
    super(parameters, renderContext);
    this.workflowsFeatureManager = workflowsFeatureManager;
    this.userAccessor = userAccessor;
    this.pageManager = pageManager;
    AbstractPage page = null;

    // Without a page context holding a page, page stays null for the mappers that take one; with
    // one, the latest version is used rather than the version being rendered.
    if (renderContext instanceof PageContext && getAbstractPage() != null) {
      page = getAbstractPage().getLatestVersion();
    }

    // Parameters the states report model does not recognise are not carried into the options.
    List<ReportParameter> reportParameters = StateReportParameters.getFiltersFrom(parameters.entrySet());
    // Mapping precedes validation so validators judge the normalised values; the options are built
    // last from the same, now mapped, list.
    applyParameterMappers(reportParameters, page);
    applyParametersValidators(reportParameters);

    this.options = new WorkflowStatesReportOptions(reportParameters);
  }

  private void applyParametersValidators(List<ReportParameter> reportParameters) throws MacroException {
    List<ParameterValidator> validators = new ArrayList<>();
    // Items per page must lie within the bounds 1 and 500 passed here.
    validators.add(new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()));
    // Column checks for the states report run on the value left by the columns mapper.
    validators.add(new StatesReportColumnsValidator(workflowsFeatureManager.getPluginKey()));
    validators.add(new PageParameterValidator(workflowsFeatureManager.getPluginKey()));

    // Each parameter is checked by all validators in order; the first thrown MacroException aborts
    // construction.
    for (ReportParameter parameter : reportParameters) {
      for (ParameterValidator validator : validators) {
        validator.validate(parameter);
      }
    }
  }

  private void applyParameterMappers(List<ReportParameter> reportParameters, AbstractPage page) {
    // Mappers are applied in this list order to each parameter, starting with defaults.
    List<ParameterMapper> mappers = new ArrayList();
    mappers.add(new DefaultValuesParameterMapper());
    mappers.add(new SpaceParameterMapper(page));
    mappers.add(new ColumnsParameterMapper());
    // Sort and sort order mapping run after columns and before the page mapper, so later mappers
    // see their output.
    mappers.add(new SortParameterMapper());
    mappers.add(new SortOrderParameterMapper());
    mappers.add(new PageParameterMapper(pageManager, page));
    mappers.add(new FieldListParameterMapper());
    mappers.add(new StringListParameterMapper());
    mappers.add(new UsernameParameterMapper(userAccessor));

    // Each parameter is rewritten in place by every mapper in turn.
    for (ReportParameter param : reportParameters) {
      mappers.forEach(mapper -> mapper.map(param));
    }
  }

  /**
   * Returns the options built during construction.
   */
  public WorkflowStatesReportOptions getWorkflowStatesReportOptions() {
    return options;
  }

}
