/*
 * Parses and checks the parameters of the workflow approvals report macro. The constructor
 * resolves the current page, picks the approvals-report parameters out of the raw map, runs every
 * mapper over each parameter, then every validator, and stores the outcome as approvals report
 * options. Validators therefore see mapped values. Any validator failure throws MacroException out
 * of the constructor, so a failed construction leaves no options behind. Compared with the other
 * report types, this one adds a columns validator.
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
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ApprovalsReportColumnsValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.PageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApprovalsMacroParameters extends MacroParameters {

  /**
   * Assigned once in the constructor from the mapped and validated parameters.
   */
  private final WorkflowApprovalsReportOptions options;
  private final WorkflowsFeatureManager workflowsFeatureManager;
  private final UserAccessor userAccessor;
  private final PageManager pageManager;

  public ApprovalsMacroParameters(Map parameters,
                                  RenderContext renderContext,
                                  WorkflowsFeatureManager workflowsFeatureManager,
                                  UserAccessor userAccessor,
                                  PageManager pageManager) throws MacroException {
    super(parameters, renderContext);
    this.workflowsFeatureManager = workflowsFeatureManager;
    this.userAccessor = userAccessor;
    this.pageManager = pageManager;
    AbstractPage page = null;

    // A page is only looked up for a page context that has a page; otherwise page stays null and
    // is passed as null to the space and page mappers. The latest version replaces whatever
    // version is being rendered.
    if (renderContext instanceof PageContext && getAbstractPage() != null) {
      page = getAbstractPage().getLatestVersion();
    }

    // Only entries that the approvals report model recognises become report parameters.
    List<ReportParameter> reportParameters = ApprovalsReportParameters.getFiltersFrom(parameters.entrySet());
    // The order matters: parameters are rewritten by the mappers first, validated second, and only
    // then used to build the options.
    applyParameterMappers(reportParameters, page);
    applyParametersValidators(reportParameters);

    this.options = new WorkflowApprovalsReportOptions(reportParameters);
  }

  private void applyParametersValidators(List<ReportParameter> reportParameters) throws MacroException {
    List<ParameterValidator> validators = new ArrayList<>();
    // Items per page must fall within the bounds 1 and 500 given here.
    validators.add(new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()));
    // Approvals columns are validated after the columns mapper has run, so the check applies to
    // the mapped column value.
    validators.add(new ApprovalsReportColumnsValidator(workflowsFeatureManager.getPluginKey()));
    validators.add(new PageParameterValidator(workflowsFeatureManager.getPluginKey()));

    // Every parameter meets every validator in list order; the first exception ends validation.
    for (ReportParameter parameter : reportParameters) {
      for (ParameterValidator validator : validators) {
        validator.validate(parameter);
      }
    }
  }

  private void applyParameterMappers(List<ReportParameter> reportParameters, AbstractPage page) {
    List<ParameterMapper> mappers = new ArrayList<>();
    // Each parameter passes through these mappers in this order, the defaults mapper first, and
    // each one works on what the previous one left.
    mappers.add(new DefaultValuesParameterMapper());
    mappers.add(new SpaceParameterMapper(page));
    mappers.add(new ColumnsParameterMapper());
    mappers.add(new PageParameterMapper(pageManager, page));
    mappers.add(new FieldListParameterMapper());
    mappers.add(new StringListParameterMapper());
    mappers.add(new UsernameParameterMapper(userAccessor));

    for (ReportParameter param : reportParameters) {
      mappers.forEach(mapper -> mapper.map(param));
    }
  }

  /**
   * Returns the options built during construction.
   */
  public WorkflowApprovalsReportOptions getWorkflowApprovalsReportOptions() {
    return options;
  }

}
