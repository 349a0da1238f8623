/*
 * Workflow-aware page include macro: the included page's body is rendered from its published
 * version when the page is under page publishing, and left out for users without draft rights when
 * nothing is published yet. resolvePage picks which page-provider overload resolves the location.
 * fetchPageContent guards against recursive includes through ContentIncludeStack, swaps in
 * published content, strips the body's first paragraph and renders it. Unlike the excerpt macro,
 * errors come back as returned strings, and the action name is switched to releaseview only while
 * a published version is shown.
 */
package com.brineren.confluence.workflow.macros.include;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.ContentIncludeStack;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.macros.include.imported.PageIncludeMacro;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork2.ActionContext;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowPageIncludeMacro extends PageIncludeMacro {

	private static final Logger log = LoggerFactory.getLogger(WorkflowPageIncludeMacro.class);
	
	/**
	 * Injected through the setters below; fetchPageContent reads the first four.
	 */
	protected WorkflowAccessor workflowAccessor;
	protected WorkflowPermissionManager workflowPermissionManager;
	protected StateService stateService;
	protected PageManager pageManager;
	protected ApprovalAccessor approvalAccessor;	
	
	@Override
	protected ContentEntityObject resolvePage(Map parameters, String location, ConversionContext context)
    {
        if (!context.hasProperty("macroDefinition"))
        {
            // No macro definition in the rendering context: resolve against the page context
            return pageProvider.resolve(getLocation(parameters), context.getPageContext());
        }
        else
        {
            // With a macro definition present, the full conversion context is handed to the
            // provider instead.
            return pageProvider.resolve(getLocation(parameters), context);
        }
    }
	
	@Override
	protected String fetchPageContent(ContentEntityObject page, ConversionContext conversionContext) {
        final I18NBean i18NBean = i18NBeanFactory.getI18NBean();

        String actionName = null;
        boolean actionNameSwitched = false;
        // Checked before the push, so a page already on the include stack is reported as an error
        // instead of rendering itself again.
        if (ContentIncludeStack.contains(page))
        {
            return RenderUtils.blockError(i18NBean.getText("confluence.macros.advanced.include.unable-to-render"),
                    i18NBean.getText("confluence.macros.advanced.include.error.already.included",
                            new String[]{HtmlUtil.htmlEncode(page.getTitle())}));
        }
        // Pushed just before the try; every return after this point, including the early error
        // returns, passes through the finally block that pops it.
        ContentIncludeStack.push(page);
        boolean showPublishedVersion = false;
        
        try
        {
        	ApprovalCheck apc = null;
    		// Only AbstractPage content is checked against workflows; other content types render
    		// their current body.
    		if(page instanceof AbstractPage) {
    			AbstractPage abstractPage = (AbstractPage) page;
    			PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(abstractPage);
    			if (pageWorkflows != null && pageWorkflows.isInPagePublishing()) {
    				boolean canSeeDraft = workflowPermissionManager.canViewDrafts(abstractPage, AuthenticatedUserThreadLocal.get());
    				
    				State publishedState = stateService.getPublishedState(abstractPage);
    				if (publishedState != null) {
    					int version = publishedState.getContentVersion();	
    					
    					AbstractPage oldPage = pageManager.getPageByVersion(abstractPage, version);
    					if (oldPage == null) {
    						// Errors on this path are returned as the rendered text instead of
    						// thrown.
    						return "Error displaying published content";
    					}
    					try {
    						// Assigning the clone to page means the rest of the method, including
    						// the new PageContext, works on the published body.
    						page = (AbstractPage) page.clone();
    					} catch (Exception e) {
    						return "Error displaying published content";
    					}
    					page.setBodyContent(oldPage.getBodyContent());
    					page.setVersion(oldPage.getVersion());
    					
        				// Gates the action-name switch below.
        				showPublishedVersion = true;
    				} else {
    					if (!canSeeDraft) {
    						// With nothing published and no draft rights, the include renders as
    						// empty text.
    						return "";
    					}	
    				}
    			}
    		}
            
            // Kept as the fallback when stripping the first paragraph fails.
            String pageContent = page.getBodyAsString();
            try
            {
                pageContent = htmlParagraphStripper.stripFirstParagraph(page.getBodyAsString());
            }
            catch (XMLStreamException e)
            {
                log.warn("Could not strip first paragraph, using unstripped body", e);
            }


            // The PageContext is built for the possibly cloned page and chained to the including
            // page's context.
            final DefaultConversionContext pageContext = new DefaultConversionContext(new PageContext(page, conversionContext.getPageContext()));
            
            // Example: a page outside page publishing leaves showPublishedVersion false, so the
            // action name stays as it is, while the releaseview property below is still set.
            if ((showPublishedVersion) && (ActionContext.getContext() != null && ActionContext.getContext().getContextMap() != null)) {
            	actionName = ActionContext.getContext().getActionName();
            	actionNameSwitched = true;
            	ActionContext.getContext().withActionName("releaseview");            	
            }
            pageContext.setProperty("releaseview", true);
                        
            return viewRenderer.render(pageContent, pageContext);
        }
        finally
        {
            ContentIncludeStack.pop();
            // Restored only when it was switched, so a render without an action context never
            // touches it.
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
