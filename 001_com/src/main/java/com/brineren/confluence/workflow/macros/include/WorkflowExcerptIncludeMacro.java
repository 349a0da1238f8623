/*
 * Workflow-aware excerpt include macro: when an included page is under page publishing, the
 * excerpt comes from the page's published version instead of its current body, or is refused to
 * users who may not view drafts. resolveCEO swaps in the published content before getBodyContent
 * renders the excerpt. getBodyContent guards against missing pages, missing view permission and
 * recursive includes. It marks the render as a release view in the conversion context and, while
 * rendering, in the current action name.
 */
package com.brineren.confluence.workflow.macros.include;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.ContentIncludeStack;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.macros.include.imported.ExcerptIncludeMacro;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork2.ActionContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.InitializingBean;

public class WorkflowExcerptIncludeMacro extends ExcerptIncludeMacro implements InitializingBean {

	/**
	 * Set through the setters at the end of the class; resolveCEO reads pageManager,
	 * workflowPermissionManager, stateService and workflowAccessor.
	 */
	private PageManager pageManager;
	
	private WorkflowPermissionManager workflowPermissionManager;
	private StateService stateService;
	private WorkflowAccessor workflowAccessor;
	private ApprovalAccessor approvalAccessor;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Looks the excerpt helper up from the container once Spring has set the properties;
		// getBodyContent reads the excerpt through it.
		this.excerptHelper = (ExcerptHelper) ContainerManager.getComponent("excerptHelper");
	}

    @Override
    public ContentEntityObject resolveCEO(final ContentEntityObject contentEntityObject) throws MacroException {
    	// The cast assumes the object passed in is an AbstractPage; any other content type fails
    	// here with a ClassCastException.
    	AbstractPage page = (AbstractPage) contentEntityObject;
    	
		// check if we are getting the published view
		PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
		if (pageWorkflows != null && pageWorkflows.isInPagePublishing()) {
			boolean canSeeDraft = workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get());
			
			State publishedState = stateService.getPublishedState(contentEntityObject);
			if (publishedState != null) {
				// Example: a published state recording content version 3 makes the lookup below
				// fetch version 3 of this page, whose body and version number then replace those
				// on the clone.
				int version = publishedState.getContentVersion();	
				
				AbstractPage oldPage = pageManager.getPageByVersion(page, version);
				if (oldPage == null) {
					throw new MacroException("Error displaying published content");
				}
				try {
					// Body and version are replaced on the clone, not on the object passed in.
					page = (AbstractPage) page.clone();
				} catch (Exception e) {
					throw new MacroException("Error displaying published content");
				}
				page.setBodyContent(oldPage.getBodyContent());
				page.setVersion(oldPage.getVersion());
			} else {
				if (!canSeeDraft) {
					// With nothing published and no draft rights, the include fails with a
					// MacroException instead of showing the draft.
					throw new MacroException("");
				}	
			}
		}
		
        return page;
    }
    
    @Override
    protected String getBodyContent(final ContentEntityObject contentEntityObject, final String linkTitle, final PageContext context)
    {
        // A missing page and a page the current user cannot view get the same does-not-exist
        // message, with the link title HTML-escaped.
        if (contentEntityObject == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, contentEntityObject))
            return getI18nBean().getText("excerptinclude.error.page-does-not-exists", new String[]{StringEscapeUtils.escapeHtml4(linkTitle)});

        // Stops a page that is already being rendered further up the include chain from including
        // itself again without end.
        if (ContentIncludeStack.contains(contentEntityObject))
        {
            final I18NBean i18n = getI18nBean();
            return RenderUtils.blockError(i18n.getText("excerptinclude.error.recursive.message"), i18n.getText("excerptinclude.error.recursive.contents", new String[] { HtmlUtil.htmlEncode(contentEntityObject.getTitle())}));
        }

        String actionName = null;
        boolean actionNameSwitched = false;
        try
        {
            // Pushed inside the try so the finally block pops it on every path, including a render
            // exception.
            ContentIncludeStack.push(contentEntityObject);
            final PageContext pageContext = new PageContext(contentEntityObject, context);
            final String excerpt = excerptHelper.getExcerpt(contentEntityObject);
            final ConversionContext conversionContext = new DefaultConversionContext(pageContext);
            
            // The action name is switched only when an action context with a context map exists;
            // the flag tells the finally block whether to restore it.
            if (ActionContext.getContext() != null && ActionContext.getContext().getContextMap() != null) {
            	actionName = ActionContext.getContext().getActionName();
            	ActionContext.getContext().withActionName("releaseview");
            	actionNameSwitched = true;
            }
            // Set whether or not the action name was switched, so anything reading the conversion
            // context sees a release view either way.
            conversionContext.setProperty("releaseview", true);
            
            return viewRenderer.render(excerpt, conversionContext);
        }
        finally
        {
            ContentIncludeStack.pop();
            // The saved name is restored whenever it was switched above.
            if (actionNameSwitched) { ActionContext.getContext().withActionName(actionName); }
        }
    }
    
    public void setWorkflowAccessor(WorkflowAccessor workflowAccessor) {
		this.workflowAccessor = workflowAccessor;
	}
    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
		this.workflowPermissionManager = workflowPermissionManager;
	}
    public void setStateService(StateService stateService) {
		this.stateService = stateService;
	}
    public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
    public void setApprovalAccessor(ApprovalAccessor approvalAccessor) {
    	this.approvalAccessor = approvalAccessor;
    }    
}
