/*
 * Base servlet that sends authenticated GET requests to a subclass's doAction, passing the action
 * word and the page, both parsed from the request URI. doGet sends anonymous users to the login
 * page. Otherwise it finds the page by id, first as a page and then as a blog post, checks that
 * the user may view drafts, and calls doAction. A WorkflowException becomes a 500 response
 * carrying its message. render adds the request, the response and web-resource settings to the
 * template context, then draws the template into the response writer.
 */
package com.brineren.confluence.workflow.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.webresource.DefaultWebResourceFilter;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceFilter;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet to handle Workflow actions
 *
 *
 */
public abstract class AbstractAdhocWorkflowsHttpServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger( AbstractAdhocWorkflowsHttpServlet.class );
    public static final String SERVLET_PREFIX = "/adhocworkflows/";

    private TemplateRenderer templateRenderer;
    private LoginUriProvider loginUriProvider;
    private PageManager pageManager;
    private WorkflowPermissionManager workflowPermissionManager;

    public AbstractAdhocWorkflowsHttpServlet(
            TemplateRenderer templateRenderer,
            LoginUriProvider loginUriProvider,
            PageManager pageManager,
            WorkflowPermissionManager workflowPermissionManager
    ) {
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.pageManager = pageManager;
        this.workflowPermissionManager = workflowPermissionManager;
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Sends the user to the login page, passing the full current request URL as the return
        // URI.
        response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
    }

    public abstract void doAction(HttpServletRequest req, HttpServletResponse resp, String action, AbstractPage page, ConfluenceUser user) throws IOException, WorkflowException;


    /**
     * Returns null when the id matches neither a page nor a blog post, so doAction must accept a
     * null page. Throws ServletException if the current user cannot view drafts of the page that
     * was found.
     */
    private AbstractPage getPage(HttpServletRequest request, boolean editPermission) throws ServletException {
        long pageId = getPageId(request.getRequestURI());
        AbstractPage page = pageManager.getPage(pageId);
        if (page == null) {
            page = pageManager.getBlogPost(pageId);
            if (page == null) {
                return null;
            }
        }
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!workflowPermissionManager.canViewDrafts(page, user))
            throw new ServletException("Invalid Permission");

        return page;
    }

    /**
     * Takes the digits after the last slash, so "/plugins/servlet/adhocworkflows/addapproval/123"
     * gives 123. A URI with no slash, one ending in a slash, or one with a non-numeric tail gives
     * 0.
     */
    private long getPageId(String url) {
        int ix = url.lastIndexOf("/");
        if (ix < 0 || ix == url.length() - 1)
            return 0;
        try {
            return Long.parseLong(url.substring(ix + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getAction(HttpServletRequest request) {
        int ix = request.getRequestURI().lastIndexOf(SERVLET_PREFIX);
        if (ix < 0)
            return null;
        // For ".../adhocworkflows/addapproval/123" the text after the prefix is "addapproval/123",
        // which is cut at the first slash to "addapproval". A null result means the prefix is
        // absent.
        String action = request.getRequestURI().substring(ix + SERVLET_PREFIX.length());
        if (action.contains("/"))
            return action.substring(0, action.indexOf("/"));
        return action;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            redirectToLogin(req, resp);
            return;
        }
        try {
            // getAction and getPage run before doAction, so a permission failure in getPage
            // escapes as a ServletException instead of reaching the 500 handler below.
            doAction(req, resp, getAction(req), getPage(req, true), user);
        } catch (WorkflowException e) {
            resp.setStatus(500);
            resp.getWriter().println(e.getMessage());
        }
    }

    public void render(HttpServletRequest req, HttpServletResponse resp, String template, Map<String, Object> context) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        // The request, response, URL mode, resource scope and filter are added to the caller's
        // map, so that map must be mutable.
        context.put("resp", resp);
        context.put("req", req);
        context.put("urlMode", UrlMode.AUTO);
        context.put("scope", Collections.singletonList("com.brineren.workflow:awpremote"));
        context.put("resourceFilter", new BrinerenWebResourceFilter());
        templateRenderer.render(template, context, resp.getWriter());
    }

    /**
     * Web-resource filter that accepts only resources whose names contain "com.brineren" and that
     * the platform's default filter also accepts.
     */
    public class BrinerenWebResourceFilter implements WebResourceFilter {

        private DefaultWebResourceFilter defaultWebResourceFilter;

        public BrinerenWebResourceFilter() {
            try {
                defaultWebResourceFilter = new DefaultWebResourceFilter();
            } catch (Throwable e) {
                // Catching Throwable also covers linkage errors when the no-argument constructor
                // is absent. The fallback builds the filter by reflection through its boolean
                // constructor, passing false.
                try {
                    // Confluence 7
                    Constructor<?> constructor = DefaultWebResourceFilter.class.getConstructor(boolean.class);
                    defaultWebResourceFilter = (DefaultWebResourceFilter)constructor.newInstance(false);
                } catch (Exception e2) {
                    log.error("There was a problem trying to provide forward compatibility with Confluence 7", e2);
                }
            }
        }

        @Override
        public boolean matches(String resourceName) {
            return resourceName.contains("com.brineren") &&
                    defaultWebResourceFilter.matches(resourceName);
        }
    }

}
