/*
 * Backs an admin page about e-signatures, where execute does no work and the view pulls everything
 * through getters: rendered wiki markup, license status HTML, an administrator check and help
 * links picked by app code. The renderer and license manager come in through setters and must be
 * injected before render or getWorkflowLicenseMessageHtml is called.
 */
package com.brineren.confluence.workflow.esignatures.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import org.springframework.beans.factory.annotation.Qualifier;

public class ESignaturesAction extends ConfluenceActionSupport {

    private WikiStyleRenderer wikiStyleRenderer;
    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    
	/**
	 * getDocoUrl and getEsignatureUrl choose between these pairs: the CDC variants only for an app
	 * code of cdc, and the CDM variants for anything else.
	 */
	private String docoUrlCDM = "https://docs.example/cdm/config-esignatures";
	private String docoUrlCDC = "https://docs.example/cdc/global-admin";
	private String esignatureUrlCDM = "https://docs.example/cdm/user-guide-esignatures";
	private String esignatureUrlCDC = "https://docs.example/cdc/esignatures";
    
    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    /**
     * Converts wiki markup to XHTML in a fresh page context, after first pushing a suppressed
     * render mode onto that context.
     */
    public String render(final String body) {
        final PageContext context = new PageContext();
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    public void setWikiStyleRenderer(final WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    /**
     * True only for users holding application-wide ADMINISTER permission.
     */
    public boolean isPermitted() {
        return permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
    
    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") final AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(final WorkflowStatisticsManager workflowStatisticsManager) {
		this.workflowStatisticsManager = workflowStatisticsManager;
	}

	public WorkflowStatisticsManager getWorkflowStatisticsManager() {
		return workflowStatisticsManager;
	}

	/**
	 * The match ignores case, so CDC or Cdc give the CDC link, while cdm, an empty string or any
	 * other value give the CDM link. app must not be null.
	 */
	public String getDocoUrl(String app) {
		return app.equalsIgnoreCase("cdc")? docoUrlCDC : docoUrlCDM;
	}
	
	public String getEsignatureUrl(String app) {
		return app.equalsIgnoreCase("cdc")? esignatureUrlCDC : esignatureUrlCDM;
	}
	
}
