/*
 * Builds a hidden HTML fragment that carries workflow, licence, permission and format settings
 * into a Confluence web panel. getContextMap takes the current action's web interface context. For
 * a page, it adds hidden divs with the page status and the rendered workflow sections. It then
 * gathers string flags into a map and writes each entry as a hidden input, storing the result
 * under the "workflowSettingsHtml" key. The read-acknowledgement config manager is fetched from
 * the Spring context in afterPropertiesSet, so setApplicationContext must run first, and both must
 * run before getContextMap.
 */
package com.brineren.confluence.webpanel;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.PageSectionsManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.PageStatus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class WorkflowSettingsWebPanelContextProvider implements ContextProvider, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(WorkflowSettingsWebPanelContextProvider.class);

    /**
     * Each of these values becomes the id attribute of one hidden input written by getContextMap,
     * so renaming a value changes the id that page code has to look up.
     */
    public static final String SPACE_WORKFLOW_ALLOWED = "cwSpaceWorkflowAllowed";
    public static final String WORKFLOWS_APP_AVAILABILITY = "isWorkflowsApp";
    public static final String APPROVALS_APP_AVAILABILITY = "isApprovalsApp";
    public static final String WORKFLOWS_LITE_APP_AVAILABILITY = "isWorkflowsLiteApp";
    public static final String IS_COMALA_APP_LICENSED = "isComalaAppLicensed";
    public static final String PLUGIN_KEY = "pluginKey";
    public static final String PAGE_HAS_WORKFLOW = "hasWorkflow";
    public static final String PAGE_HAS_READ_ACK = "hasReadAck";
    public static final String IS_PAGE_READ_ACK = "isPageReadAck";
    public static final String WORKFLOW_VERSION = "workflowVersion";
    public static final String CW_SPACE_ADMIN = "cwIsSpaceAdmin";
    public static final String CW_CONFLUENCE_ADMIN_GROUP = "cwIsConfluenceAdmin";
    public static final String CW_CONFLUENCE_DATE_FORMAT = "cwConfluenceDateFormat";
    public static final String CW_CONFLUENCE_TIME_FORMAT = "cwConfluenceTimeFormat";
    public static final String CW_CONFLUENCE_DATETIME_FORMAT = "cwConfluenceDateTimeFormat";
    public static final String CW_CONFLUENCE_LOCALE = "cwConfluenceLocale";
    public static final String CW_TIMEZONE = "cwTimeZone";
    public static final String CW_SHOW_WORKFLOW_TRANSLATOR = "cwShowWorkflowTranslator";
    public static final String DOC_ACTIONS_DASHBOARD_ENABLED = "isDocActionsEnabled";
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowHandler workflowHandler;
    private final PageSectionsManager pageSectionsManager;
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Not final and not a constructor argument, because it is only filled from the application
     * context in afterPropertiesSet.
     */
    private ReadAckConfigManager readAckConfigManager;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final ComalaI18nBean comalaI18nBean;
    private final VelocityHelperService velocityHelperService;
    private ApplicationContext applicationContext;

    public WorkflowSettingsWebPanelContextProvider(WorkflowConfigurationManager workflowConfigurationManager,
                                                   WorkflowHandler workflowHandler,
                                                   PageSectionsManager pageSectionsManager,
                                                   WorkflowAccessor workflowAccessor,
                                                   WorkflowPermissionManager workflowPermissionManager,
                                                   WorkflowsFeatureManager workflowsFeatureManager,
                                                   PluginLicenseManager pluginLicenseManager,
                                                   FormatSettingsManager formatSettingsManager,
                                                   LocaleManager localeManager,
                                                   ComalaI18nBean comalaI18nBean,
                                                   VelocityHelperService velocityHelperService) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowHandler = workflowHandler;
        this.pageSectionsManager = pageSectionsManager;
        this.workflowAccessor = workflowAccessor;
        this.workflowPermissionManager = workflowPermissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.comalaI18nBean = comalaI18nBean;
        this.velocityHelperService = velocityHelperService;
    }
    /**
     * Relies on applicationContext already being set; Spring calls setApplicationContext before
     * afterPropertiesSet for a bean implementing both interfaces, and getContextMap would fail on
     * page views if this lookup never ran.
     */
    public void afterPropertiesSet() throws Exception {
        readAckConfigManager = applicationContext.getBean(ReadAckConfigManager.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * No parameters from the module descriptor are used, so this is intentionally empty.
     */
    @Override
    public void init(Map<String, String> parameters) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // html collects every fragment in output order, while fields holds the input id to string
        // value pairs that are written last.
        StringBuilder html = new StringBuilder();
        Map<String, String> fields = new HashMap<>();
        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");

        // Without an action there is no web interface context to read, so the key is still set, to
        // an empty string, and rendering can go on without a null value.
        if (action == null) {
            context.put("workflowSettingsHtml", "");
            return context;
        }

        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        Space space = webInterfaceContext.getSpace();
        AbstractPage page = webInterfaceContext.getPage();

        // Page labels, status, sections and read-ack flags are only produced when the panel is
        // rendered for a page.
        if (page != null) {
            fields.put("approvalsLabel", comalaI18nBean.getText("approvalsworkflow.approvals.name"));
            fields.put("statesLabel", comalaI18nBean.getText("approvalsworkflow.state.name"));
            fields.put("parametersLabel", comalaI18nBean.getText("brineren.awp.parameters.parameters.name"));
            fields.put("tasksLabel", comalaI18nBean.getText("adhoctasks.tasks.label"));
            // Only the presence of the releasedMode parameter counts; any value, even an empty
            // one, switches to the published view.
            boolean published = webInterfaceContext.getParameter("releasedMode") != null;

            PageStatus pageStatus = workflowHandler.getPageStatus(page, published, false);
            // A missing status simply leaves out the status div; later checks that use pageStatus
            // treat null as not having read-ack.
            if (pageStatus != null) {
                html.append("<div id='workflow-page-status' style='display: none;'>")
                        .append(pageStatus.toAjsParams())
                        .append("</div>\n");
            }

            // Workflows are looked up on the latest version of the page, even when the context
            // holds an older one.
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page.getLatestVersion());
            if (pageWorkflows != null) {
                boolean requiresFinalApproval = pageWorkflows.isRequiresFinalApproval();
                // Sections are skipped only when final approval is required, the view is not
                // published and the current user cannot view drafts; for example true, false and
                // false hides them, while a published view always shows them.
                if (!requiresFinalApproval || published || workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {
                    // Header, footer and trial message are put in one hidden div, in that order.
                    PageSectionsManager.PageSections pageSections = pageSectionsManager.renderPageSections(pageWorkflows, null, published);
                    html.append("<div style='display: none;'>");
                    html.append(pageSections.getHeader());
                    html.append(pageSections.getFooter());
                    html.append(pageSections.getTrialMessage());
                    html.append("</div>");
                }
            }

            // This flag is set for every page, independent of whether the sections above were
            // rendered.
            fields.put(PAGE_HAS_WORKFLOW, Boolean.toString(workflowAccessor.hasWorkflowsOrApprovals(page)));
            ReadAckConfig readAckConfig;
            try {
                readAckConfig = readAckConfigManager.loadReadAckConfig(page, true);
                // True only when a read-ack config exists, a status exists and the page is in a
                // final state, shown in its published view, or has no state name at all.
                fields.put(PAGE_HAS_READ_ACK, Boolean.toString(
                        readAckConfig != null && pageStatus != null && (pageStatus.isFinalState() ||
                                pageStatus.isPublishedView() || pageStatus.getStateName() == null)));
                // Requires both a read-ack config and workflows that ask for page read
                // confirmation.
                fields.put(IS_PAGE_READ_ACK, Boolean.toString(
                        readAckConfig != null && pageWorkflows != null && pageWorkflows.isPageReadConfirmation()
                ));
            } catch (ReadAckException e) {
                // On failure neither read-ack key is put in fields, so no input with those ids is
                // written and the rest of the map is still built.
                log.error("Couldn't retrieve Read Ack config from the page", e);
            }
        }

        // The space-workflow flag and workflow version are only added when the context has a
        // space.
        if (space != null) {
            fields.put(SPACE_WORKFLOW_ALLOWED, Boolean.valueOf(workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey())).toString());
            fields.put(WORKFLOW_VERSION, workflowConfigurationManager.getWorkflowVersionNumber());
        }
        // Reported as false for anonymous users, because there is no authenticated user then.
        fields.put(DOC_ACTIONS_DASHBOARD_ENABLED,
                Boolean.toString(workflowConfigurationManager.isDocumentActionsDashboardEnabled() &&
                        AuthenticatedUserThreadLocal.get() != null));
        fields.put(WORKFLOWS_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isWorkflowsApp()));
        fields.put(APPROVALS_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isApprovalsApp()));
        fields.put(WORKFLOWS_LITE_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isWorkflowsLiteApp()));
        Option<PluginLicense> pluginLicense = pluginLicenseManager.getLicense();
        // An absent licence gives false; a present one gives its own validity.
        fields.put(IS_COMALA_APP_LICENSED, pluginLicense.isDefined() ? Boolean.toString(pluginLicense.get().isValid()) : Boolean.FALSE.toString());
        fields.put(PLUGIN_KEY, pluginLicenseManager.getPluginKey());
        // Unlike the space keys above, this flag is written whether or not the context holds a
        // space.
        fields.put(CW_SPACE_ADMIN, Boolean.toString(workflowPermissionManager.canAdministerSpace(space, AuthenticatedUserThreadLocal.get())));
        fields.put(CW_CONFLUENCE_ADMIN_GROUP, Boolean.toString(workflowPermissionManager.canAdministerConfluence(AuthenticatedUserThreadLocal.get())));
        fields.put(CW_CONFLUENCE_DATE_FORMAT, formatSettingsManager.getDateFormat());
        fields.put(CW_CONFLUENCE_TIME_FORMAT, formatSettingsManager.getTimeFormat());
        fields.put(CW_CONFLUENCE_DATETIME_FORMAT, formatSettingsManager.getDateTimeFormat());
        // Only the language code of the locale is passed, for example "en" from an English locale
        // with a country part.
        fields.put(CW_CONFLUENCE_LOCALE, TimerUtils.getLocale(localeManager).getLanguage());
        fields.put(CW_TIMEZONE, TimerUtils.getUserTimeZone());
        fields.put(CW_SHOW_WORKFLOW_TRANSLATOR, Boolean.toString(workflowConfigurationManager.isWorkflowTranslatorEnabled()));

        // The fieldset is appended after any status and section divs, so it is always the last
        // part of the fragment.
        html.append("<fieldset class=\"parameters hidden\">\n");
        // HashMap gives no fixed iteration order, so inputs must be found by id, not by position.
        for (String fieldName : fields.keySet()) {
            html.append("<input type=\"hidden\" id=\"").append(fieldName).append("\"")
                    .append(" value=\"").append(fields.get(fieldName)).append("\"/>\n");
        }
        html.append("</fieldset>");

        // The same map that came in is changed and returned, so any entries the caller already had
        // are kept.
        context.put("workflowSettingsHtml", html.toString());
        return context;
    }

}
