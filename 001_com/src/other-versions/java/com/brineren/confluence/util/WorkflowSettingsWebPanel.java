/*
 * Builds hidden HTML on page and space views that passes workflow state to client scripts: a
 * hidden status div, optionally the rendered workflow header, footer and trial message, a fieldset
 * of hidden flag inputs, and the ad hoc workflows templates. Spring supplies collaborators through
 * the constructor, then calls setApplicationContext and afterPropertiesSet, which fetches the
 * read-ack config manager; getHtml needs that order. Page fields are added only when the context
 * has a page, space fields only with a space, and app and license fields whenever an action is
 * present.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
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

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class WorkflowSettingsWebPanel implements WebPanel, ApplicationContextAware, InitializingBean {

    /**
     * Each constant is both a key of the fields map and the id of the hidden input written for it,
     * so changing one changes the element id that scripts look up.
     */
    public static final String SPACE_WORKFLOW_ALLOWED = "cwSpaceWorkflowAllowed";
    public static final String WORKFLOWS_APP_AVAILABILITY = "isWorkflowsApp";
    public static final String APPROVALS_APP_AVAILABILITY = "isApprovalsApp";
    public static final String WORKFLOWS_LITE_APP_AVAILABILITY = "isWorkflowsLiteApp";
    public static final String IS_COMALA_APP_LICENSED = "isComalaAppLicensed";
    public static final String PLUGIN_KEY = "pluginKey";

    public static final String PAGE_HAS_WORKFLOW = "hasWorkflow";
    public static final String PAGE_HAS_READ_ACK = "hasReadAck";
    
    public static final String WORKFLOW_VERSION  = "workflowVersion";

    private static final Logger log = Logger.getLogger(WorkflowSettingsWebPanel.class);
    private ApplicationContext applicationContext;

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowHandler workflowHandler;
    private final PageSectionsManager pageSectionsManager;
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * Not final because it is set in afterPropertiesSet after construction; it stays null until
     * then.
     */
    private ReadAckConfigManager readAckConfigManager;

    public WorkflowSettingsWebPanel(WorkflowConfigurationManager workflowConfigurationManager,
                                    WorkflowHandler workflowHandler,
                                    PageSectionsManager pageSectionsManager,
                                    WorkflowAccessor workflowAccessor,
                                    WorkflowPermissionManager workflowPermissionManager,
                                    WorkflowsFeatureManager workflowsFeatureManager,
                                    PluginLicenseManager pluginLicenseManager
    )
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowHandler = workflowHandler;
        this.pageSectionsManager = pageSectionsManager;
        this.workflowAccessor = workflowAccessor;
        this.workflowPermissionManager = workflowPermissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Fetched from the application context by bean name and type instead of through the
     * constructor, so setApplicationContext must run first.
     */
    public void afterPropertiesSet() throws Exception {
        readAckConfigManager = (ReadAckConfigManager)applicationContext.getBean("readAckConfigManager", ReadAckConfigManager.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public String getHtml(Map<String, Object> context) {

        StringBuilder html = new StringBuilder();
        Map<String, String> fields = new HashMap<String, String>();

        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        // Without an action there is no web interface context, so the panel returns empty markup,
        // and the templates are not appended either.
        if(action == null) {
            return html.toString();
        }

        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        Space space = webInterfaceContext.getSpace();
        AbstractPage page = (AbstractPage) webInterfaceContext.getPage();

        if (page != null)
        {
            fields.put("approvalsLabel", ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.name"));
            fields.put("statesLabel", ConfluenceActionSupport.getTextStatic("approvalsworkflow.state.name"));
            fields.put("parametersLabel", ConfluenceActionSupport.getTextStatic("brineren.awp.parameters.parameters.name"));
            fields.put("tasksLabel", ConfluenceActionSupport.getTextStatic("adhoctasks.tasks.label"));

            // Released mode is on whenever the releasedMode parameter is present, whatever its
            // value.
            boolean released = (webInterfaceContext.getParameter("releasedMode") != null);
            PageStatus pageStatus = workflowHandler.getPageStatus(page, released, false);
            if (pageStatus != null) {
                html.append("<div id='workflow-page-status' style='display: none;'>").append(pageStatus.toAjsParams()).append("</div>\n");
            }

            // Workflows are read from the page's latest version, even when an older version is
            // being viewed.
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page.getLatestVersion());
            if(pageWorkflows != null)
            {
                //don't show the header if it's final approval that's running but we aren't viewing the page in published mode,
                //and we can't see drafts.
                if(!pageWorkflows.isRequiresFinalApproval() || released ||
                   workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get()))
                {
                    // The rendered sections go into a hidden div, so they reach the page markup
                    // without being displayed.
                    PageSectionsManager.PageSections pageSections = pageSectionsManager.renderPageSections(pageWorkflows, null, released);
                    html.append("<div style='display: none;'>");
                    html.append(pageSections.getHeader());
                    html.append(pageSections.getFooter());
                    html.append(pageSections.getTrialMessage());
                    html.append("</div>");
                }
            }
            //is there a workflow associated with this page
            fields.put(PAGE_HAS_WORKFLOW, Boolean.toString(workflowAccessor.hasWorkflowsOrApprovals(page)));

            try {
                // On a ReadAckException the error is logged and hasReadAck is left out of the
                // fields entirely instead of being written as false.
                ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page, true);
                // True only when a config exists, a status is known and the page is in a final
                // state, in the published view or has no state name. Example: a config with a null
                // pageStatus gives false.
                fields.put(PAGE_HAS_READ_ACK, Boolean.toString(readAckConfig != null && pageStatus != null && (pageStatus.isFinalState() || pageStatus.isPublishedView() || pageStatus.getStateName() == null)));
            } catch (ReadAckException e) {
                log.error("Couldn't retrieve Read Ack config from the page", e);
            }
        }

        if (space != null) {
            fields.put(SPACE_WORKFLOW_ALLOWED, Boolean.valueOf(workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey())).toString());
            fields.put(WORKFLOW_VERSION, workflowConfigurationManager.getWorkflowVersionNumber());
        }

        fields.put(WORKFLOWS_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isWorkflowsApp()));
        fields.put(APPROVALS_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isApprovalsApp()));
        fields.put(WORKFLOWS_LITE_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isWorkflowsLiteApp()));

        Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();
        // With no license defined the flag is "false"; otherwise it carries the license's isValid
        // result.
        fields.put(IS_COMALA_APP_LICENSED, pluginLicenseOption.isDefined() ? Boolean.toString(pluginLicenseOption.get().isValid()) : "false");
        fields.put(PLUGIN_KEY, pluginLicenseManager.getPluginKey());

        // The app availability and license entries above are always added, so by this point the
        // map is never empty and the fieldset is always written.
        if(fields.size() > 0) {
            html.append("<fieldset class=\"parameters hidden\">\n");
            // HashMap iteration gives no fixed order, so the hidden inputs may appear in any
            // order.
            for (String fieldName : fields.keySet()) {
                html.append("<input type=\"hidden\" id=\"").append(fieldName).append("\" value=\"").append(fields.get(fieldName)).append("\"/>\n");
            }
            html.append("</fieldset>");
        }

        //the ad hoc workflow templates are always appended
        html.append(uiXTemplates());

        return html.toString();
    }

    /**
     * Renders the template with the default macro context plus the configuration manager. Any
     * rendering exception is logged and returns an empty string, so getHtml still returns the rest
     * of its markup.
     */
    public String uiXTemplates()
    {
        final Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("workflowConfigurationManager", workflowConfigurationManager);

        try
        {
            return VelocityUtils.getRenderedTemplateWithoutSwallowingErrors("templates/adhocworkflows/vm/adhocworkflows.vm", velocityContext);
        }
        catch (Exception e)
        {
            log.error("", e);
            return "";
        }
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> stringObjectMap) throws IOException {}
}
