package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.actions.ViewPageAction;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork.ActionContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;

/**
 * renders the published version of the page
 * 
 */
public class PublishedContentStorageTransformer extends AbstractTransformer
{
    private static final Logger log = Logger.getLogger(PublishedContentStorageTransformer.class);

    /**
     * Key set both on the conversion context and on the xwork ActionContext to mark that a page
     * went through this transformer.
     */
    public static final String RENDER_WORKFLOW_PAGE = "workflowPage";

    /**
     * request attribute which, when true, skips the transformation to the published version.
     */
    protected static final String SKIP_TRANSFORM_PARAM = "com.comala.workflows:skip-transform-to-published";

    /**
     * http get param which, when passed in with the value "false", instructs this plugin to return the draft (current) version.
     */
    protected static final String PUBLISHED_VIEW_GET_PARAM = "publishedView";

    /**
     * Set this property if no latest draft should be displayed when the page wasn't published yet.
     */
    protected static final String HIDE_LATEST_WHEN_NO_PUBLISHED = "com.comala.workflows:hide-latest-version";

    /**
     * Storage-format pagestatus macro placed ahead of the body when the draft is shown instead of
     * the published version.
     */
    public static final String LOZENGE_DRAFT_TEMPLATE = "<div><ac:structured-macro ac:name=\"pagestatus\" ac:schema-version=\"1\"/></div>\n";

    protected final StateService stateService;
    protected final PageManager pageManager;
    protected final WorkflowAccessor workflowAccessor;
    protected final ApprovalAccessor approvalAccessor;
    protected final WorkflowPermissionManager workflowPermissionManager;
    protected final XhtmlContent xhtmlContent;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    /**
     * Set by shouldApply. transform takes the page from its own conversion context and keeps its
     * workflows in a local variable.
     */
    protected AbstractPage page = null;
    protected PageWorkflows pageWorkflows = null;

    public PublishedContentStorageTransformer(StateService stateService, PageManager pageManager,
            WorkflowAccessor workflowAccessor, ApprovalAccessor approvalAccessor,
            WorkflowPermissionManager workflowPermissionManager,
                                              XhtmlContent xhtmlContent, WorkflowsFeatureManager workflowsFeatureManager)
    {

        this.stateService = stateService;
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
        this.approvalAccessor = approvalAccessor;
        this.workflowPermissionManager = workflowPermissionManager;
        this.xhtmlContent = xhtmlContent;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    /**
     * we only care about current pages rendered to print friendly outputs
     *
     */
    @Override
    public boolean shouldApply(String content, ConversionContext context)
    {

        // The skip attribute is honoured only in the workflows app. Otherwise it is ignored and
        // the checks below still apply.
        if (isSkipTransform(context) && workflowsFeatureManager.isWorkflowsApp()) {
            return false;
        }

        // Only pdf and word exports are handled, compared case-insensitively, so "PDF" also
        // matches.
        String outputType = context.getOutputType();

        //our transformation should only be applied to print friendly outputs
        if (!outputType.equalsIgnoreCase("pdf") && !outputType.equalsIgnoreCase("word"))
        {
            return false;
        }

        // Applies only when the content being converted is exactly the stored body of the current
        // page version. Any other content string passes through untouched.
        ContentEntityObject ceo = context.getEntity();

        //bypass content format if not a page, or if its not the current page
        if (ceo instanceof AbstractPage && ceo.isCurrent() && ceo.getBodyContent().getBody().equals(content))
        {
            this.page = (AbstractPage) context.getEntity();
            return true;
        }

        return false;
    }

    @Override
    public String transform(String content, ConversionContext conversionContext)
    {
        // Pages without workflows or without final approval skip all version handling but still
        // get the workflow page indicators below.
        AbstractPage page = (AbstractPage) conversionContext.getEntity();
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows != null && pageWorkflows.isRequiresFinalApproval())
        {
            State publishedState = stateService.getPublishedState(page);
            State currentState = stateService.getCurrentState(page);

            // Three outcomes. With nothing published and the hide flag set, the workflows app
            // returns an error body; otherwise content stays unchanged. The published version is
            // shown when one exists and either no draft view is requested or the current state is
            // already published, and also whenever the user cannot view drafts. Every remaining
            // case shows the draft with a lozenge.
            if (publishedState == null && isHideLatestWhenNoPublished()) {
                if (workflowsFeatureManager.isWorkflowsApp()) {  // only the workflows app reports the missing publication
                    String msg = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approval.page.not.published");
                    return ViewPageAction.renderErrorBody(msg);
                }
            } else if (publishedState != null && (!isDraftViewParam() || currentState.isPublished())
                    || !workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {  //not allowed to preview
                //use the last published version
                if (publishedState != null)
                {
                    if (log.isDebugEnabled()) log.debug("found published page version for page: " + page);

                    //macros read this property to know which state is being viewed

                    conversionContext.setProperty("releaseview", true);

                    // When the published state points at the current version, the content already
                    // is the published body and is kept as is.
                    if (publishedState.getContentVersion() != page.getVersion())
                    {
                        if (log.isDebugEnabled())
                            log.debug("Page current version: " + page.getVersion() + "  published Version: " + publishedState.getContentVersion() + " will transform content");

                        //In other words, the page has been updated after publication so we must transform the content to the published state

                        AbstractPage oldVersion = pageManager.getPageByVersion(page, publishedState.getContentVersion());

                        // A missing historical version replaces the body with an error message.
                        // The published indicators are still set after this.
                        if (oldVersion == null)
                        {
                            //If the page was deleted, there is no version history
                            log.error("Cannot access published version (deleted?) for " + page);

                            String msg = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approval.version.not.available", new String[]{publishedState.getContentVersion() + ""});
                            content = ViewPageAction.renderErrorBody(msg);
                        }
                        else if (oldVersion.getBodyContent().getBodyType().equals(BodyType.WIKI))
                        {

                            // the published version is unmigrated wiki markup, convert it to storage format
                            if (log.isDebugEnabled())
                                log.debug("transforming previous publishled version that is unmigrated wiki markup");
                            // Unmigrated wiki bodies must be converted first, because the rest of
                            // the pipeline expects storage format.
                            AbstractPage convertedPage = (AbstractPage) xhtmlContent.convertWikiBodyToStorage(oldVersion);
                            content = convertedPage.getBodyContent().getBody();
                            if (log.isDebugEnabled())
                                log.debug("wiki transformation complete");

                        }
                        else
                        {
                            content = oldVersion.getBodyContent().getBody();
                        }
                    }

                    // Overwrites the Boolean releaseview set above with the published State
                    // itself. Readers should test for non-null, not for TRUE.
                    setRenderingPublishedWorkflowPageIndicators(conversionContext, publishedState);

                } else if (!canCurrentUserViewDrafts(page)) { // current user is not allowed to view drafts
                    // let user know publishing is required and they don't have permission
                    String msg = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approval.page.not.permitted");
                    // Reached only when nothing is published and the user may not view drafts, so
                    // no body is rendered at all.
                    return ViewPageAction.renderErrorBody(msg);
                }
            } else {  // allows user to view draft version (normal confluence behavior)
                content = LOZENGE_DRAFT_TEMPLATE + content;
            }
        }

        // Set on every path except the early error returns, including pages without workflows.
        setRenderingWorkflowPageIndicators(conversionContext);

        return content;
    }

    /**
     * Should the transformation to the published version be skipped.
     */
    protected boolean isSkipTransform(ConversionContext context) {
        // Outside an HTTP request the request is null, which means no skip.
        HttpServletRequest request = new StaticHttpContext().getRequest();

        // String.valueOf turns a missing attribute into "null", which toBoolean reads as false. A
        // Boolean TRUE or the strings "true", "yes" or "on" in any case mean true.
        return (request != null
                && BooleanUtils.toBoolean(String.valueOf(request.getAttribute(SKIP_TRANSFORM_PARAM))));
    }

    /**
     * Check for the get param which if false, should render as the Draft future release.
     */
    protected boolean isDraftViewParam() {
        HttpServletRequest request = new StaticHttpContext().getRequest();
        if (request != null) {
            String publishedView = request.getParameter(PUBLISHED_VIEW_GET_PARAM);
            // Only "false" in any case selects the draft. A missing parameter or any other value
            // keeps the published view.
            if (publishedView != null && publishedView.equalsIgnoreCase("false")) {
                return true;
            }
        }

        return false;
    }

    private boolean canCurrentUserViewDrafts(AbstractPage page) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return workflowPermissionManager.canViewDrafts(page, user);
    }

    protected boolean isHideLatestWhenNoPublished() {
        HttpServletRequest request = new StaticHttpContext().getRequest();

        // Parsed the same way as the skip attribute, so a missing attribute or a missing request
        // means false.
        return (request != null
                && BooleanUtils.toBoolean(String.valueOf(request.getAttribute(HIDE_LATEST_WHEN_NO_PUBLISHED))));
    }

    /**
     * All workflow pages should have this attribute set.
     */
    protected void setRenderingWorkflowPageIndicators(ConversionContext context) {
        context.setProperty(RENDER_WORKFLOW_PAGE, Boolean.TRUE);
        // ActionContext can be null outside an xwork action, so only the conversion context is
        // certain to carry the flag.
        if (ActionContext.getContext() != null)
            ActionContext.getContext().put(RENDER_WORKFLOW_PAGE, Boolean.TRUE);
    }

    /**
     * When the published version of an page is being rendered then this attribute is set.
     */
    protected void setRenderingPublishedWorkflowPageIndicators(ConversionContext context, State publishedState) {
        // Macros see the published State here. UpdateMacroDefinitionsTransformer only pins gliffy
        // versions when this property is non-null.
        context.setProperty("releaseview", publishedState);
        if (ActionContext.getContext() != null)
            ActionContext.getContext().put("releaseview", publishedState);

    }
}
