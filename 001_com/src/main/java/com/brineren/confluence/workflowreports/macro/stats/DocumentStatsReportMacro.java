/*
 * Renders the document stats report macro. Both execute entry points end in the RenderContext
 * version, which builds Parameters and passes its options to DocumentStatsReportManager. It then
 * fills a Velocity context with the report, the license message, a refresh URL when rendered on a
 * page, and a space-admin flag before rendering the template. Parameters pulls the stats
 * parameters out of the macro map and runs four mappers on each one, then runs a page validator,
 * so bad input throws before any report is built. Dependencies arrive through setters and must all
 * be set before execute runs.
 */
package com.brineren.confluence.workflowreports.macro.stats;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.DefaultValuesParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.PageParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SpaceParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.StringListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.stats.StatsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.validators.PageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.manager.stats.DocumentStatsReportManager;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReport;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStatsReportMacro extends NoBodyBaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(DocumentStatsReportMacro.class);

    /**
     * Set only through the setters below. execute uses licenseManager and
     * documentStatsReportManager, and Parameters uses workflowsFeatureManager, so each must be
     * injected before rendering.
     */
    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private DocumentStatsReportManager documentStatsReportManager;

    /**
     * These imported components also have setters further down, so either path can supply them.
     */
    @ComponentImport
    private PageManager pageManager;
    @ComponentImport
    private GlobalSettingsManager globalSettingsManager;
    @ComponentImport
    private PermissionManager permissionManager;

    private static final String STATS_TEMPLATE = "/templates/reports/document-stats-report.vm";

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        try {
            // The conversion context's page context is used as the render context, so both entry
            // points share one rendering path.
            return execute(parameters, conversionContext.getPageContext());
        } catch (MacroException e) {
            // Keeps the message and the cause, so the caller sees the same localized validation
            // text.
            throw new MacroExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public String execute(final Map parameters, final RenderContext renderContext) throws MacroException {

        // Building Parameters runs the mappers and validators, so a bad parameter throws a
        // MacroException here, before any report is created.
        Parameters options = new Parameters(parameters, renderContext);
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();

        // The options carry the mapped and validated parameter list built in Parameters.
        DocumentStatsReport documentStatsReport = documentStatsReportManager.createReport(options.getDocumentStatsReportOptions());
        contextMap.put("documentStatsReport", documentStatsReport);
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());

        // The refresh URL is only added when the context is a PageContext whose entity is an
        // AbstractPage.
        AbstractPage abstractPage = renderContext instanceof PageContext && ((PageContext) renderContext).getEntity() instanceof AbstractPage
                ? (AbstractPage) ((PageContext) renderContext).getEntity() : null;
        if (abstractPage != null) {
            contextMap.put("refreshDataUrl", getRefreshUrl(abstractPage));
        }

        // May be null when no user is logged in, which the next line handles.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // Short-circuits, so the permission check runs only with both a user and a page; otherwise
        // the flag is false.
        contextMap.put("isSpaceAdmin", Objects.nonNull(confluenceUser) && abstractPage != null && permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER, abstractPage.getSpace()));

        // Every key the template can read has been put in contextMap above; refreshDataUrl is
        // present only when the page check succeeded.
        return renderTemplate(contextMap, STATS_TEMPLATE);
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    /**
     * Inline rendering, no body and inline output are declared together for the editor.
     */
    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    private String getBaseUrl() {
        return globalSettingsManager.getGlobalSettings().getBaseUrl();
    }

    private String getRefreshUrl(AbstractPage page) {
        // For a base URL B and space key "DOC" this gives
        // "B/spaces/viewReportDataPopulation.action?key=DOC"; the key is appended as it is.
        return getBaseUrl() + "/spaces/viewReportDataPopulation.action?key=" + page.getSpaceKey();
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void setDocumentStatsReportManager(DocumentStatsReportManager documentStatsReportManager) {
        this.documentStatsReportManager = documentStatsReportManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setGlobalSettingsManager(GlobalSettingsManager globalSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Turns the raw macro map into DocumentStatsReportOptions in the constructor, so later code
     * only reads the finished options.
     */
    protected class Parameters extends MacroParameters {
        private final DocumentStatsReportOptions documentStatsReportOptions;

        public DocumentStatsReportOptions getDocumentStatsReportOptions() {
            return this.documentStatsReportOptions;
        }

        public Parameters(Map parameters, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);
            AbstractPage page = null;
            // The latest version is used, so the mappers work from the page's current version even
            // when an older version is being rendered; page stays null outside a page context.
            if (renderContext instanceof PageContext && getAbstractPage() != null) {
                page = getAbstractPage().getLatestVersion();
            }

            // The raw map's entry set feeds getFiltersFrom, which always adds a space entry when
            // none was given.
            List<ReportParameter> reportParameters = StatsReportParameters.getFiltersFrom(parameters.entrySet());

            // Mappers run before validators, so validation sees the mapped values, not the raw
            // macro text.
            applyParameterMappers(reportParameters, page);
            applyParametersValidators(reportParameters);

            documentStatsReportOptions = new DocumentStatsReportOptions(reportParameters);
        }

        private void applyParameterMappers(List<ReportParameter> reportParameters, AbstractPage page) {
            // A new list is built on each call. For each parameter, all four mappers run in this
            // order, each seeing the changes of the one before.
            List<ParameterMapper> mappers = new ArrayList<>();
            mappers.add(new DefaultValuesParameterMapper());
            mappers.add(new SpaceParameterMapper(page));
            mappers.add(new PageParameterMapper(pageManager, page));
            mappers.add(new StringListParameterMapper());

            for (ReportParameter param : reportParameters) {
                mappers.forEach(mapper -> mapper.map(param));
            }
        }

        private void applyParametersValidators(List<ReportParameter> reportParameters) throws MacroException {
            List<ParameterValidator> validators = new ArrayList<>();
            // Only the page validator is registered here, so the columns and items-per-page
            // validators do not run for this macro.
            validators.add(new PageParameterValidator(workflowsFeatureManager.getPluginKey()));

            for (ReportParameter parameter : reportParameters) {
                for (ParameterValidator validator : validators) {
                    // The boolean result is ignored; failure comes only as a MacroException, and
                    // the first one stops the loop and the constructor.
                    validator.validate(parameter);
                }
            }
        }
    }
}
