/*
 * Renders a block-level activity report for the page that holds the macro. The XHTML execute
 * copies a releaseview property into the parameters and delegates to the render-context execute.
 * That method parses the parameters into ReportOptions and shows an error box when there is no
 * page. Otherwise it asks the activity manager for entries and renders a Velocity template with
 * the entries, options, date formatter, workflow logo and author, and base URL. ReportOptions
 * picks the email or default template and the entry cap from the email flag.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.macros.actions.SendEmailMacro;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.opensymphony.xwork2.ActionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageActivityMacro extends NoBodyBaseMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(PageActivityMacro.class);

    private ActivityManager activityManager;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private ReportDateFormatter dateFormatter;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private ComalaI18nBean comalaI18nBean;
    private BootstrapManager bootstrapManager;
    private GlobalSettingsManager globalSettingsManager;

    private static final String DEFAULT_TEMPLATE = "templates/reports/activity/activity.vm";
    private static final String EMAIL_TEMPLATE = "templates/reports/activity/activityemail.vm";

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            // The property is copied into the parameter map so that ReportOptions can detect the
            // published view from parameters alone; the map passed in must be mutable.
            if (context.getProperty("releaseview") != null) {
                parameters.put("releaseview", context.getPropertyAsString("releaseview"));
            }
            return execute(parameters, context.getPageContext());
        } catch (MacroException e) {
            // Wraps the whole exception, so the message is whatever MacroExecutionException
            // derives from its cause.
            throw new MacroExecutionException(e);
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        ReportOptions options = new ReportOptions(parameters, renderContext);
        ActivityReportOptions reportOptions = options.getReportOptions();
        AbstractPage page = options.getAbstractPage();
        // for the case that the macro is not on a page
        if (page == null) {
            // Message keys are built from the plugin key as a prefix, e.g. the plugin key followed
            // by ".pageactivity.error.heading".
            return renderErrorMessage(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".pageactivity.error.heading"),
                    comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".pageactivity.error.params.noPage"));
        }

        // The manager receives the page resolved by ReportOptions together with the filter flags
        // and entry cap.
        List<ActivityReportEntry> report = activityManager.getActivityReport(options.getAbstractPage(), reportOptions);

        Map<String, Object> context = new HashMap<>();

        context.put("activityReportEntries", report);
        context.put("bootstrapManager", bootstrapManager);
        // The page put in the context is looked up again from the render context, separately from
        // the one the options resolved.
        context.put("page", getAbstractPage(renderContext));
        context.put("options", reportOptions);
        context.put("pdf", options.pdf);
        // The display selector is always hidden for this macro.
        context.put("hideDisplaySelector", true);
        context.put("reportDateFormatter", dateFormatter);
        context.put("workflowLogo", workflowConfigurationManager.getConfiguration().getWorkflowLogo());
        context.put("workflowAuthor", workflowConfigurationManager.getConfiguration().getWorkflowAuthor());
        context.put("baseUrl", globalSettingsManager.getGlobalSettings().getBaseUrl());
        // The template chosen in ReportOptions decides between the email and the normal layout.
        return renderTemplate(context, options.template);
    }

    protected String renderErrorMessage(String header, String message) {
        // The message is passed through escapeHtml4, so text containing < or & shows literally
        // inside the error box.
        return "<div class=\"aui-message aui-message-error\">\n" +
                "    <p class=\"title\">\n" +
                "        <strong>" + header + "</strong>\n" +
                "    </p>\n" +
                "    <p>" + StringEscapeUtils.escapeHtml4(message) + "</p>\n" +
                "</div>\n";
    }

    /**
     * Field initializers run after super(parameters, renderContext), so getFlag already sees the
     * parsed parameters; each array lists the accepted spellings of one flag.
     */
    public class ReportOptions extends MacroParameters {
        boolean ascending = getFlag(new String[]{"ascending"});
        boolean hideEdits = getFlag(new String[]{"hideedits", "hideEdits"});
        boolean hideComments = getFlag(new String[]{"hidecomments", "hideComments"});
        boolean hideStates = getFlag(new String[]{"hidestates", "hideStates"});
        boolean hideTasks = getFlag(new String[]{"hidetasks", "hideTasks"});
        boolean email;
        boolean pdf;
        String template;
        int maxEntries;
        boolean publishedView;
        boolean hideHeading = getFlag(new String[]{"hideheading", "hideHeading", "hideheader"});



        private ReportOptions(Map parameters, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);
            // Email mode is on either when it is requested by parameter or when the macro sits in
            // an email body.
            email = getFlag(new String[]{"email", "eMail"}) || SendEmailMacro.isEmailBody(renderContext);

            String outputType = renderContext.getOutputType();
            // PDF mode only when the output type equals "pdf" ignoring case; a blank output type
            // means false.
            pdf = StringUtils.isNotBlank(outputType) ? outputType.equalsIgnoreCase("pdf") : false;
            if (email)
                template = EMAIL_TEMPLATE;
            else
                template = DEFAULT_TEMPLATE;
            // Email reports default to 3 entries and others to Integer.MAX_VALUE, so there is no
            // practical cap; an explicit max=10 gives 10 in both modes.
            int defaultMax = email ? 3 : Integer.MAX_VALUE;
            maxEntries = getInt(new String[]{"max", "maxentries", "entries","maxEntries"}, defaultMax);
            // True only when an action context exists and the action is releaseview, the context
            // holds releaseview, or the parameters do; with no action context it is false even if
            // the parameter is set.
            publishedView = ActionContext.getContext() != null && ("releaseview".equals(ActionContext.getContext().getActionName()) || ActionContext.getContext().get("releaseview") != null || parameters.get("releaseview") != null);
        }

        public ActivityReportOptions getReportOptions() {
            ActivityReportOptions options = new ActivityReportOptions(ascending, hideEdits, hideComments, hideStates, hideTasks, hideHeading, maxEntries);
            // The published-view flag is not a constructor argument, so it must be set after
            // construction.
            options.setPublishView(publishedView);
            return options;
        }
    }

    /*
     * Setters
     */
    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        // Only the first locale manager builds the formatter; later calls leave the existing one
        // in place.
        if (dateFormatter == null) {
            dateFormatter = new ReportDateFormatter(localeManager);
        }
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setGlobalSettingsManager(GlobalSettingsManager globalSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
    }

}
