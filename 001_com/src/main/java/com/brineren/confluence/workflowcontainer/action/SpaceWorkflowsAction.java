/*
 * Drives a space's workflows dashboard page. execute requires the jQuery and AJS web resources,
 * then copies the welcome flag and URL, the license status HTML and the workflow version number
 * and name into fields that the view reads through getters. Access needs space administration, and
 * the promoteSpaceWorkflow action name also needs application-wide administration. getErrorMessage
 * reads a per-thread error message once, and render turns wiki markup into XHTML in this space's
 * context.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.opensymphony.xwork2.ActionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceWorkflowsAction extends AbstractSpaceAction implements SpaceAware
{
    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowsAction.class);
    private WorkflowConfigurationManager workflowConfigurationManager;
    @ComponentImport
    private WikiStyleRenderer wikiStyleRenderer;
    private WebResourceManagerCompat webResourceManagerCompat;
    private AdhocWorkflowsLicenseManager licenseManager;
    private String workflowName;
    private boolean showWelcome;
    private String welcomeUrl;
    private String licenseStatusMessage;
    private String workflowsVersionNumber;
    private String workflowsVersionName;
    /**
     * The field is static and per thread, so a message is seen only by a request handled on the
     * same thread; nothing in this class stores one, and getErrorMessage removes it on read.
     */
    private static final ThreadLocal<String> errorMessageThreadLocal = new ThreadLocal<>();
    private final String docoUrl = "https://apps.appf.re/cdmdc/doc/documentmanagementdash/qe9E5b";

    public String execute() throws Exception
    {
        webResourceManagerCompat.requireResource("confluence.web.resources:jquery");
        webResourceManagerCompat.requireResource("confluence.web.resources:ajs");
        // Each value is copied here so the getters return a fixed snapshot; before execute runs
        // they return false or null.
        showWelcome = workflowConfigurationManager.getConfiguration().isShowWelcome();
        welcomeUrl = workflowConfigurationManager.getConfiguration().getWelcomeUrl();
        licenseStatusMessage = licenseManager.getLicenseStatus().getMessageHtml();
        workflowsVersionNumber = workflowConfigurationManager.getConfiguration().getWorkflowVersionNumber();
        workflowsVersionName = workflowConfigurationManager.getConfiguration().getWorkflowVersionName();
        return SUCCESS;
    }

    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    private void clearErrorMessage()
    {
        errorMessageThreadLocal.remove();
    }

    public String getErrorMessage()
    {
        // Read then clear: a second call on the same thread returns null until something sets the
        // message again.
        String message = errorMessageThreadLocal.get();
        clearErrorMessage();
        return message;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setWebResourceManagerCompat(WebResourceManagerCompat webResourceManagerCompat)
    {
        this.webResourceManagerCompat = webResourceManagerCompat;
    }

    public String render(String body)
    {
        PageContext context = new PageContext(getSpaceKey());
        // Each call creates a fresh context, so the pushed render mode affects only this
        // conversion.
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public boolean isSpaceRequired()
    {
        return true;
    }

    public boolean isViewPermissionRequired()
    {
        return true;
    }

    public boolean isShowWelcome()
    {
        return showWelcome;
    }

    public String getWelcomeUrl()
    {
        return welcomeUrl;
    }

    public String getWorkflowsVersionNumber()
    {
        return workflowsVersionNumber;
    }

    public String getWorkflowsVersionName()
    {
        return workflowsVersionName;
    }

    @Override
    public boolean isPermitted()
    {
        // A space admin without application admin rights passes for any action name except
        // promoteSpaceWorkflow, where the last clause then requires isConfluenceAdministrator.
        return super.isPermitted() && 
        permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space) &&
        (!("promoteSpaceWorkflow".equals(ActionContext.getContext().getActionName()))
                || isConfluenceAdministrator());        
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public WorkflowConfigurationManager getWorkflowConfigurationManager()
    {
        return workflowConfigurationManager;
    }

    /**
     * Marked HtmlSafe, so the license HTML captured in execute is emitted without escaping; it is
     * null before execute runs.
     */
    @HtmlSafe
    public String getLicenseStatusMessage()
    {
        return licenseStatusMessage;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) { this.licenseManager = licenseManager; }

    public String getDocoUrl() 
    { 
        return docoUrl; 
    }

    public WebResourceManagerCompat getWebResourceManagerCompat()
    {
        return webResourceManagerCompat;
    }
}
