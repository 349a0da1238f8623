/*
 * Collects per-request workflow, read-confirmation, license, permission and formatting settings
 * into a map keyed by the public constants. Each entry is written as a hidden input whose id is
 * the key, after any hidden page-status and page-section markup and before the Velocity-rendered
 * templates. Spring calls setApplicationContext and then afterPropertiesSet, which uses the stored
 * context to look up readAckConfigManager; getHtml depends on that lookup having run. Page entries
 * are added only when the web interface context has a page, space entries only when it has a
 * space, and the rest whenever an action is present.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.model.WebPanel;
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

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Renders the workflow settings and page status as hidden fields
 * for use by the client-side code.
 */
public class WorkflowSettingsWebPanel implements WebPanel, ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(WorkflowSettingsWebPanel.class);
    /**
     * Each constant is both the map key and the id of the hidden input written for it, so
     * client-side code reads the value by that id.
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
    public static final String CW_SHOW_WORKFLOW_TRANSLATOR = "cwShowWorkflowTranslator";
    /**
     * Held only so afterPropertiesSet can fetch readAckConfigManager by bean name.
     */
    private ApplicationContext applicationContext;


    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowHandler workflowHandler;
    private final PageSectionsManager pageSectionsManager;
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Not final and not set by the constructor: it is assigned in afterPropertiesSet and is null
     * until then.
     */
    private ReadAckConfigManager readAckConfigManager;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final ComalaI18nBean comalaI18nBean;
    private final VelocityHelperService velocityHelperService;

    public WorkflowSettingsWebPanel(WorkflowConfigurationManager workflowConfigurationManager,
                                    WorkflowHandler workflowHandler,
                                    PageSectionsManager pageSectionsManager,
                                    WorkflowAccessor workflowAccessor, WorkflowPermissionManager workflowPermissionManager, WorkflowsFeatureManager workflowsFeatureManager,
                                    PluginLicenseManager pluginLicenseManager,
                                    FormatSettingsManager formatSettingsManager,
                                    LocaleManager localeManager,
                                    ComalaI18nBean comalaI18nBean
            , VelocityHelperService velocityHelperService) {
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

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after setApplicationContext, so the context is present; the bean must exist under
        // the name readAckConfigManager with this type.
        readAckConfigManager = applicationContext.getBean("readAckConfigManager", ReadAckConfigManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public String getHtml(Map<String, Object> context) {
        // html collects raw markup in order; fields collects the hidden-input values, which are
        // written after that markup.
        StringBuilder html = new StringBuilder();

        Map<String, String> fields = new HashMap<>();

        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        // With no action there is no web interface context, so the panel renders empty and none of
        // the fields below are sent.
        if (action == null) {
            return html.toString();
        }
        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();

        // Either value may be null; the page block and the space block below each check their own
        // value.
        Space space = webInterfaceContext.getSpace();
        AbstractPage page = webInterfaceContext.getPage();
        if (page != null) {

            // translated labels for the client-side code
            fields.put("approvalsLabel", comalaI18nBean.getText("approvalsworkflow.approvals.name"));
            fields.put("statesLabel",  comalaI18nBean.getText("approvalsworkflow.state.name"));
            fields.put("parametersLabel", comalaI18nBean.getText("brineren.awp.parameters.parameters.name"));
            fields.put("tasksLabel", comalaI18nBean.getText("adhoctasks.tasks.label"));

            // The view counts as published when the releasedMode parameter is present at all,
            // whatever its value; the flag feeds both the status lookup and the section rendering.
            boolean published = webInterfaceContext.getParameter("releasedMode") != null;
            PageStatus pageStatus = workflowHandler.getPageStatus(page, published, false);
            if (pageStatus != null) {
                // hidden element passing the page status to the client-side code
                html.append("<div id='workflow-page-status' style='display: none;'>").append(pageStatus.toAjsParams()).append("</div>\n");
            }

            // Workflows are read from the latest version, so viewing an older version still uses
            // the latest version's workflows.
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page.getLatestVersion());
            // Sections render only when there are workflows and at least one holds: final approval
            // is not required, the view is published, or the current user may view drafts. For
            // example, a page needing final approval, in draft view, for a user without draft
            // rights, gets no sections.
            if (pageWorkflows != null && (!pageWorkflows.isRequiresFinalApproval() || published || workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get()))) {
                PageSectionsManager.PageSections pageSections = pageSectionsManager.renderPageSections(pageWorkflows, null, published);
                // Header, footer and trial message share one hidden div, so none of them shows
                // where the panel itself renders.
                html.append("<div style='display: none;'>");
                html.append(pageSections.getHeader());
                html.append(pageSections.getFooter());
                html.append(pageSections.getTrialMessage());
                html.append("</div>");
            }

            // indicates if the page belongs to one workflow or approval
            fields.put(PAGE_HAS_WORKFLOW, Boolean.toString(workflowAccessor.hasWorkflowsOrApprovals(page)));

            // indicates if the page has a Read and Ack config assigned to it

            try {
                // If loading throws ReadAckException, both read-confirmation entries are left out
                // of the output rather than written as false, and rendering continues.
                ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);
                // True only with both a config and a status, and when that status is final, is a
                // published view, or has no state name; a configured page in a named non-final
                // state seen as a draft gives false.
                fields.put(PAGE_HAS_READ_ACK, Boolean.toString(config != null && pageStatus != null && (pageStatus.isFinalState() || pageStatus.isPublishedView() || pageStatus.getStateName() == null)));
                // Unlike hasReadAck, this ignores the page status and instead needs the page's
                // workflows to have read confirmation set.
                fields.put(IS_PAGE_READ_ACK, Boolean.toString(config != null && pageWorkflows != null && pageWorkflows.isPageReadConfirmation()));

            } catch (ReadAckException e) {
                log.error("Couldn't retrieve Read Ack config from the page", e);
            }
        }

        // Both space entries are left out when there is no space.
        if(space != null) {
            // indicates if the space allows workflows
            fields.put(SPACE_WORKFLOW_ALLOWED,
                    Boolean.valueOf(workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey())).toString());

            // pass the workflow app version
            fields.put(WORKFLOW_VERSION, workflowConfigurationManager.getWorkflowVersionNumber());
        }
        // which workflow app variant is available
        fields.put(WORKFLOWS_APP_AVAILABILITY,
                Boolean.toString(workflowsFeatureManager.isWorkflowsApp()));
        fields.put(APPROVALS_APP_AVAILABILITY,
                Boolean.toString(workflowsFeatureManager.isApprovalsApp()));
        fields.put(WORKFLOWS_LITE_APP_AVAILABILITY,
                Boolean.toString(workflowsFeatureManager.isWorkflowsLiteApp()));

        // whether the app has a valid license
        Option<PluginLicense> pluginLicense = pluginLicenseManager.getLicense();

        // With no license the entry is the string false; otherwise it carries the license's own
        // validity flag.
        fields.put(IS_COMALA_APP_LICENSED,
                pluginLicense.isDefined() ? Boolean.toString(pluginLicense.get().isValid()) : "false");
        // plugin key of the app
        fields.put(PLUGIN_KEY, pluginLicenseManager.getPluginKey());

        // Both admin checks use the user bound to the current request thread.
        fields.put(CW_SPACE_ADMIN, Boolean.toString(workflowPermissionManager.canAdministerSpace(space, AuthenticatedUserThreadLocal.get())));
        fields.put(CW_CONFLUENCE_ADMIN_GROUP, Boolean.toString(workflowPermissionManager.canAdministerConfluence(AuthenticatedUserThreadLocal.get())));
        fields.put(CW_CONFLUENCE_DATE_FORMAT, formatSettingsManager.getDateFormat());
        fields.put(CW_CONFLUENCE_TIME_FORMAT, formatSettingsManager.getTimeFormat());
        fields.put(CW_CONFLUENCE_DATETIME_FORMAT, formatSettingsManager.getDateTimeFormat());
        // Only the language part of the locale is sent, for example en rather than a
        // language-and-country form.
        fields.put(CW_CONFLUENCE_LOCALE, TimerUtils.getLocale(localeManager).getLanguage());
        fields.put(CW_SHOW_WORKFLOW_TRANSLATOR, Boolean.toString(workflowConfigurationManager.isWorkflowTranslatorEnabled()));

        // By this point the availability, license, admin and format entries have been added, so
        // the fieldset is written whenever an action is present.
        if (fields.size() > 0) {
            html.append("<fieldset class=\"parameters hidden\">\n");
            // HashMap iteration order is unspecified, so the inputs may come out in any order; ids
            // cannot repeat because they are map keys.
            for (String fieldName : fields.keySet()) {
                html.append("<input type=\"hidden\" id=\"").append(fieldName).append("\" value=\"")
                        .append(fields.get(fieldName)).append("\"/>\n");
            }
            html.append("</fieldset>");

        }
        // Templates are appended after the fieldset on every request that gets past the action
        // check, whether or not a page or space was found.
        html.append(uiXTemplates());

        return html.toString();
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> stringObjectMap) throws IOException {

    }

    /**
     * Renders the adhocworkflows Velocity template with the default macro context plus
     * workflowConfigurationManager; any exception while rendering is logged and yields an empty
     * string, so a template failure leaves the rest of the panel output intact.
     */
    public String uiXTemplates() {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("workflowConfigurationManager", this.workflowConfigurationManager);
        try {
            return velocityHelperService.getRenderedTemplateWithoutSwallowingErrors("templates/adhocworkflows/vm/adhocworkflows.vm", contextMap);
        } catch (Exception e) {
            log.error("", e);
        }
        return "";
    }
}
