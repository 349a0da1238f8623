/*
 * Parses and checks the parameters of the workflow actions report macro. The constructor finds the
 * page being rendered, turns the raw parameter map into report parameters, runs every mapper over
 * each parameter and then every validator. The result is stored as actions report options. Because
 * validation comes after mapping, validators see mapped values, and a failing validator throws
 * MacroException, so no options object is built.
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
import com.brineren.confluence.workflowreports.macro.parameter.model.ActionsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.PageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionsMacroParameters extends MacroParameters {

    /**
     * Built once in the constructor and never replaced.
     */
    private final WorkflowActionsReportOptions options;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final UserAccessor userAccessor;
    private final PageManager pageManager;

    public ActionsMacroParameters(Map parameters,
                                  RenderContext renderContext,
                                  WorkflowsFeatureManager workflowsFeatureManager,
                                  UserAccessor userAccessor,
                                  PageManager pageManager) throws MacroException {
        super(parameters, renderContext);
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        AbstractPage page = null;

        // A page is only resolved when rendering inside a page context that has one; otherwise the
        // mappers that take a page receive null. The latest version is used even when an older
        // version is being shown.
        if (renderContext instanceof PageContext && getAbstractPage() != null) {
            page = getAbstractPage().getLatestVersion();
        }

        // Only parameters recognised by the actions report model are taken from the raw entries.
        List<ReportParameter> reportParameters = ActionsReportParameters.getFiltersFrom(parameters.entrySet());
        // Mapping must run before validation, and both before the options are built from the same
        // list.
        applyParameterMappers(reportParameters, page);
        applyParametersValidators(reportParameters);

        this.options = new WorkflowActionsReportOptions(reportParameters);
    }

    private void applyParametersValidators(List<ReportParameter> reportParameters) throws MacroException {
        List<ParameterValidator> validators = new ArrayList<>();
        // Items per page is checked against the bounds 1 and 500; each validator is given the
        // plugin key.
        validators.add(new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()));
        validators.add(new PageParameterValidator(workflowsFeatureManager.getPluginKey()));

        // Each parameter goes through all validators; the first one that throws stops the loop and
        // the constructor.
        for (ReportParameter parameter : reportParameters) {
            for (ParameterValidator validator : validators) {
                validator.validate(parameter);
            }
        }
    }

    /**
     * Mappers change the parameters in place; nothing is returned.
     */
    private void applyParameterMappers(List<ReportParameter> reportParameters, AbstractPage page) {
        List<ParameterMapper> mappers = new ArrayList<>();
        // Mappers run in list order on each parameter, so each one sees the parameter as left by
        // the ones before it, starting with the defaults mapper.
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
     * Returns the options built in the constructor; never null once construction succeeded.
     */
    public WorkflowActionsReportOptions getWorkflowActionsReportOptions() {
        return options;
    }
}
