/*
 * Stops requests that name a page through the pageId parameter when the latest version of that
 * page has workflows or approvals, answering them with HTTP 400 instead of running the rest of the
 * chain. Requests without a pageId, or whose page cannot be found, pass through unchanged.
 */
package com.brineren.confluence.workflow.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.opensymphony.util.TextUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Rejects the removal of a page version when the current version of the page is subject to a workflow.
 */
public class PreventVersionDeleteFilter implements Filter {

    private static final Logger log = Logger.getLogger(PreventVersionDeleteFilter.class);
    private final PageManager pageManager;
    private final WorkflowAccessor workflowAccessor;

    public PreventVersionDeleteFilter(PageManager pageManager, WorkflowAccessor workflowAccessor) {
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;
        String pageIdString = req.getParameter("pageId");

        // TextUtils.stringSet treats a null or empty pageId as absent, so such requests skip the
        // check entirely.
        if (TextUtils.stringSet(pageIdString)) {
            AbstractPage historicalVersion = pageManager.getAbstractPage(Long.parseLong(pageIdString));
            if (historicalVersion != null) {
                // The check runs on the latest version rather than the requested one, so any old
                // version of a page under workflow is protected even if that version predates the
                // workflow.
                AbstractPage currentVersion = historicalVersion.getLatestVersion();
                if (currentVersion != null && workflowAccessor.hasWorkflowsOrApprovals(currentVersion, false)) {
                    log.info("Preventing deletion of historic page: " + historicalVersion + " by user: " + AuthenticatedUserThreadLocal.getUsername() + " because page has " +
                            "a workflow");
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot remove page version as page is subject to a workflow");
                }
            }
        }
        // sendError commits the response, so a refused request never reaches the chain; a request
        // the check let through still has an uncommitted response and proceeds.
        if (!resp.isCommitted()) {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {

    }
}
