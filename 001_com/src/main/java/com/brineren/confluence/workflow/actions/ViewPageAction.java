/*
 * Replaces the standard page view for pages under workflow. isPermitted runs first and decides one
 * of three outcomes: the user may see the draft, may fall back to the approved version, or gets
 * the page swapped for an error body. It records subjectToWorkflow and the approval check in
 * fields. execute then uses those fields and the draft cookie to keep the draft view, return the
 * released-view result, or show the normal page. The URL helpers build released-view links that
 * carry the request's other parameters along.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork.ActionContext;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewPageAction extends com.atlassian.confluence.pages.actions.ViewPageAction implements PageAware {
    private static final Logger log = Logger.getLogger(ViewPageAction.class);
    private static final String VIEW_RELEASED_RESULT = "viewreleased";
	/**
	 * Must stay sorted, because getActionParameters looks names up with Arrays.binarySearch.
	 */
	private static final String[] EXCLUDED_PARAMS = {"pageId", "spaceKey", "title"};
	private ApprovalAccessor approvalAccessor;
	private WorkflowAccessor workflowAccessor;
	private WorkflowConfigurationManager workflowConfigurationManager;
	private WebResourceManager webResourceManager;
	private WorkflowPermissionManager workflowPermissionManager;
	private StateService stateService;
	private String approvalId;
	private ApprovalCheck approvalCheck;
	private boolean subjectToWorkflow = false;
	private boolean draft;
	private boolean draftNotPermitted;
	public static final String NO_DRAFT_VIEW_PERMITTED_ERROR_I18N = "approvalsworkflow.approval.page.not.permitted";

    private ReportDateFormatter dateFormatter;
    
	/**
	 * Resolves an approval check and stores both the id and the check in fields. With a null
	 * argument the page's final approval id is used, and a null or "0" id means there is none. A
	 * non-numeric id or an unknown check logs an error and yields null.
	 */
	private ApprovalCheck getApprovalCheck(String approvalId) {
		if(approvalId == null){
			approvalId = approvalAccessor.getFinalApprovalIdAsString(getPage());
			if(approvalId == null || approvalId.equals("0"))
				return null;
		}
		this.approvalId = approvalId;
		int id;
		try {
			id = Integer.parseInt(approvalId);
		} catch(Exception e) {
			log.error("invalid approvalId " + approvalId);
			return null;
		}
		approvalCheck = approvalAccessor.getApprovalCheck(getPage().getLatestVersion(), id);
		if(approvalCheck == null) {
			log.error("invalid approvalId " + approvalId);
			return null;
		}
		return approvalCheck;
	}

	public String getActionParameters() {
		return getActionParameters("&");
	}

    public ReportDateFormatter getReportDateFormatter() {
        if(dateFormatter==null) {
            dateFormatter = new ReportDateFormatter(getLocaleManager());
        }
        return dateFormatter;
    }
	
	/**
	 * Rebuilds a query string from the request parameters, skipping the page-identifying names and
	 * emitting one name=value pair per value, with URL-encoded values. The first pair gets
	 * firstSeparator and the rest get "&". With nothing left after exclusion, the result is an
	 * empty string.
	 */
	public String getActionParameters(String firstSeparator) {
		Map actionParams = ActionContext.getContext().getParameters();
		StringBuffer sb = new StringBuffer();
		String separator = firstSeparator;
		for(Object name : actionParams.keySet()) {
			if(Arrays.binarySearch(EXCLUDED_PARAMS, name) >= 0)
				continue;
			String values[] = (String[]) actionParams.get(name);
			for(String value : values) {
				sb.append(separator).append(name).append('=').append(HtmlUtil.urlEncode(value));
				separator = "&";
			}
		}
		return sb.toString();
	}
	
	public String getReleasedViewUrl() {
		AbstractPage page = getPage();
		String path = makePrettyReleasedUrlPath(page);
		// Example: "/pages/releaseview.action?pageId=123" already contains "?", so the extra
		// parameters join with "&", while "/display/public/DOC/Home" gets "?" first.
		return path+ getActionParameters(path.indexOf("?") >= 0 ? "&" : "?");
	}
	
	/**
	 * Example: "/display/DOC/Home" becomes "/display/public/DOC/Home". Blog posts and other paths
	 * use the action URL with the page id instead.
	 */
	public static String makePrettyReleasedUrlPath(AbstractPage page) {
		String path = page.getUrlPath();
		if((page instanceof BlogPost) || !path.startsWith("/display/")) {
			path = "/pages/releaseview.action?pageId="+page.getIdAsString();
		} else {
			path = path.replaceAll("/display/", "/display/public/");
		}
		return path;
	}

	public boolean isPermitted() {
		if(!super.isPermitted())
			return false;

		AbstractPage page = getPage();
		PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page.getLatestVersion());
		// Pages without workflows keep the base permission result and leave subjectToWorkflow
		// false, so execute skips its workflow handling.
		if(pageWorkflows == null)
			return true;

		subjectToWorkflow = true;
		if(approvalId == null) {
			boolean viewDraftByDefault = workflowConfigurationManager.isViewDraftByDefault(page.getSpace());
			boolean canViewDraft = isPermitted(page);

			if(viewDraftByDefault && canViewDraft)
				return true;

			// getApprovalCheck sets the approvalCheck field read here. An approved final approval
			// lets anyone who passed the base check see the page.
			if(getApprovalCheck(null) != null && approvalCheck.isApproved())
				return true;


			// Draft viewers pass; other users pass only when the page's workflows do not require a
			// final approval.
			boolean isPermitted = canViewDraft || ! pageWorkflows.isRequiresFinalApproval();
			if(!isPermitted) {
				// Instead of denying access, the page is swapped for a clone with an error body
				// and permission is granted, so the user sees the message inside the normal page
				// frame. If cloning fails, the error is logged and the body is set on the page
				// object as loaded.
				try {
					page = (AbstractPage) page.clone(); 
				} catch (Exception e) {
					log.error("could not clone page "+page.getDisplayTitle(), e);
				}
				String msg = getText(NO_DRAFT_VIEW_PERMITTED_ERROR_I18N);
				page.setBodyAsString(renderErrorBody(msg));
				setPage(page);
				isPermitted = true;
				draftNotPermitted = true;
			}
			return isPermitted;
		} else {
			// An id that resolves to no check falls back to the draft-permission test; a valid
			// check passes when it is approved.
			if(getApprovalCheck(approvalId) == null)
				// invalid approval id
				return isPermitted(page);
			else
				return approvalCheck.isApproved() || isPermitted(page);
		}
	}

	public static String renderErrorBody(String msg) {
		return "<div id=\"workflow_page_not_permitted\" class=\"aui-message error shadowed\">" +
				"    <p class=\"title\">" +
				"        <span class=\"aui-icon icon-error\">" +
				"        </span>" +
				"        <strong>"+msg+
				"        </strong>" +
				"    </p>" +
				"</div>";
	}

	private boolean isPermitted(AbstractPage page) {
		ConfluenceUser user = getAuthenticatedUser();
		return workflowPermissionManager.canViewDrafts(page, user);
	}

	public boolean isViewDraft() {
		// True when the draft flag was set on the request, the page's draft cookie is present, or
		// the space views drafts by default.
		return draft || ViewPageCookieUtils.isViewDraft(getPage()) || (workflowConfigurationManager.isViewDraftByDefault(getSpace()));
	}
	
	@Override
	public String execute() throws Exception {
		// Relies on isPermitted having run earlier in the same request to set subjectToWorkflow.
		if(subjectToWorkflow) {
			webResourceManager.requireResource("confluence.web.resources:jquery");
			webResourceManager.requireResource("confluence.web.resources:ajs");
			webResourceManager.requireResource("com.brineren.workflow:workflowResources");
            // A draft choice plus permission renews the one-hour draft cookie. Otherwise, if the
            // page has a published state, the released-view result is returned; with no published
            // state the cookie is cleared and the normal view follows.
            if (isViewDraft() && isPermitted(getPage())) {
                ViewPageCookieUtils.setViewDraft(getPage());
            } else {
                State publishedState = stateService.getPublishedState(getPage());
                if (log.isDebugEnabled())
                    log.debug("user: " + getAuthenticatedUser() + " does not have permission to see draft page: " + getPage() + "   final approval is: " + approvalCheck + "  published state is: " + publishedState);
                if (publishedState != null) {
                    return VIEW_RELEASED_RESULT;
                }
                ViewPageCookieUtils.setViewPublished(getPage());
            }
		}
		return super.execute();
	}

	public String getApprovalId() {
		return approvalId;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public void setApprovalAccessor(ApprovalAccessor approvalAccessor) {
		this.approvalAccessor = approvalAccessor;
	}

	public void setWorkflowAccessor(WorkflowAccessor workflowAccessor) {
		this.workflowAccessor = workflowAccessor;
	}

	public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}

	public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
		this.workflowPermissionManager = workflowPermissionManager;
	}

	public void setStateService(StateService stateService) {
		this.stateService = stateService;
	}

	@Override
	public WebInterfaceContext getWebInterfaceContext() {
	    final DefaultWebInterfaceContext result = DefaultWebInterfaceContext.copyOf(super.getWebInterfaceContext());
	    // viewMode is set only for this exact class, not for subclasses.
	    if (ViewPageAction.this.getClass().equals(ViewPageAction.class))
	        result.setParameter("viewMode", Boolean.TRUE);
	    return result;
	}
}
