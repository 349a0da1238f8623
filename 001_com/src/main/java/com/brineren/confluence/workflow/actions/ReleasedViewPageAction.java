/*
 * Shows a page as its final approved version. execute asks the approval accessor for the approved
 * version number. When that differs from the current version, it renders a copy of the page
 * carrying the old body and version number, or an error message if that version is gone. The
 * rendered XHTML is kept for the template through getPageXHtmlContent, and the result name is the
 * page type.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.opensymphony.xwork.ActionContext;

import org.apache.log4j.Logger;

public class ReleasedViewPageAction extends com.atlassian.confluence.pages.actions.ViewPageAction implements PageAware{
    private static final Logger log = Logger.getLogger(ReleasedViewPageAction.class);
    private static final String VIEW_PAGE_RESULT = "viewpage";
    public static final String NAME = "releaseview";
    private static final long serialVersionUID = 5061299016372036041L;
    private WebResourceManager webResourceManager;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private ApprovalAccessor approvalAccessor;
	private String pageXHtmlContent;

	public boolean isPermitted() {
        return super.isPermitted() && !getPage().isDeleted();
    }

    /**
     * Requires the plugin's published-view web resource, using the plugin key as prefix; it runs
     * only when an older version's body is shown.
     */
    private void initResources(){
        final String pluginKey = workflowsFeatureManager.getPluginKey();
        webResourceManager.requireResource(pluginKey + ":workflow-published-view");
    }

	public String execute() throws Exception {
		AbstractPage page = getPage();

		// Clears any draft cookie for this page, so the draft view is no longer remembered for it.
		ViewPageCookieUtils.setViewPublished(getPage());

		int publishedVersion;

		try {
			publishedVersion = approvalAccessor.getFinalApprovedPageVersionAndSetFinalApprovalCheck(page);
		} catch (IllegalStateException ise) {
            if(log.isDebugEnabled())
                log.debug(ise.getMessage());
			return VIEW_PAGE_RESULT;
		}
        if(log.isDebugEnabled())
            log.debug("rendering published view for page: " +page+ "  published version: "+publishedVersion+" currentVersion: "+ page.getVersion());

        // A version of zero or less skips the swap and renders the current page. An equal version
        // means the current body is already the approved one.
        if(publishedVersion > 0) {
            if (publishedVersion != page.getVersion()) {
                AbstractPage oldPage = pageManager.getPageByVersion(page, publishedVersion);
    		
                // Edits go to a clone, so the object returned by getPage keeps its current body
                // and version.
                page = (AbstractPage) page.clone();
                if (oldPage == null) {
                    if(log.isDebugEnabled())
                        log.debug("page: " + page +" published version: "+publishedVersion+" not found, probably deleted." );
                    String msg = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approval.version.not.available",
                            new Object[]{publishedVersion});
                    // Replaces the body with an error box naming the missing version number.
                    page.setBodyAsString("<div class=\"aui-message error shadowed\">" +
                            "    <p class=\"title\">" +
                            "        <span class=\"aui-icon icon-error\">" +
                            "        </span>" +
                            "        <strong>"+msg+
                            "        </strong>" +
                            "    </p>" +
                            "</div>");
                } else {
                    initResources();
    		        page.setBodyContent(oldPage.getBodyContent());
    		        page.setVersion(oldPage.getVersion());
                }
            }
        }
        // The latest version's final approval check is passed to rendering under the "releaseview"
        // parameter, and the action context takes the same name.
        PageContext context = page.toPageContext();
        ApprovalCheck approvalCheck = approvalAccessor.getFinalApprovalCheck(page.getLatestVersion());
        context.addParam(NAME, approvalCheck);
        ActionContext.getContext().setName(NAME);

		try {
			pageXHtmlContent = RenderUtils.renderContent(page, context);
		} catch(WorkflowException e) {
			if(log.isDebugEnabled())
				log.error("", e);
			else
				log.error(e.getMessage());
		} catch(Exception e) {
			log.error("", e);
		}
		// The content type string doubles as the result name.
		return page.getType();
	}

	public String getViewPageActionUrl() {
		AbstractPage page = getPage();
		return "/pages/viewpage.action?pageId="+page.getId();
	}
	
	@HtmlSafe
	public String getPageXHtmlContent() {
		return pageXHtmlContent;
	}
	
	public void setApprovalAccessor(ApprovalAccessor approvalAccessor) {
		this.approvalAccessor = approvalAccessor;
	}

	public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }
    
	@Override
	public WebInterfaceContext getWebInterfaceContext() {
        // Copies the parent context and sets releasedMode and viewMode only when the runtime class
        // is exactly this one, so subclasses get the unmodified copy.
        DefaultWebInterfaceContext result = DefaultWebInterfaceContext.copyOf(super.getWebInterfaceContext());
        if (ReleasedViewPageAction.this.getClass().equals(ReleasedViewPageAction.class)) {
            result.setParameter("releasedMode", Boolean.TRUE);
            result.setParameter("viewMode", Boolean.TRUE);
        }
        return result;
    }

}
