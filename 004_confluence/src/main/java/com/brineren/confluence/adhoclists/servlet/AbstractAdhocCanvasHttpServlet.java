/*
 * Base servlet that serves only to signed-in Confluence users and renders templates for its
 * subclasses. doGet reads the current user from the thread-local and, if there is none, redirects
 * to the login page with the requested URL as the return target. Otherwise it hands the request to
 * the subclass's doAction, which receives a null page. Subclasses then call render, which sets the
 * content type and cross-origin headers, adds request, response, URL mode, a resource filter and a
 * fixed scope to the template context, and writes the rendered template to the response. The
 * nested filter accepts only resource names that contain "com.brineren" and that the platform's
 * default filter also accepts.
 */
package com.brineren.confluence.adhoclists.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.webresource.DefaultWebResourceFilter;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceFilter;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAdhocCanvasHttpServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(AbstractAdhocCanvasHttpServlet.class);

    /**
     * Both collaborators are injected once through the constructor and shared by every request
     * this servlet instance handles.
     */
    private final TemplateRenderer templateRenderer;
    private final LoginUriProvider loginUriProvider;

    public AbstractAdhocCanvasHttpServlet(TemplateRenderer templateRenderer, LoginUriProvider loginUriProvider) {
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Rebuilds the full request URL as a URI so the login provider can send the user back to
        // this page after signing in.
        response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
    }

    /**
     * Called only after a user is known; from doGet the page argument is always null.
     */
    public abstract void doAction(HttpServletRequest req, HttpServletResponse resp, AbstractPage page, ConfluenceUser user) throws IOException;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // An anonymous request never reaches doAction.
        if (user == null) {
            redirectToLogin(req, resp);
            return;
        }

        doAction(req, resp, null, user);
    }

    public void render(HttpServletRequest req, HttpServletResponse resp, String template, Map<String, Object> context)
            throws IOException {
        // This is set before getWriter is called, so the charset applies to the writer. It also
        // replaces any plain "text/html" that a subclass set earlier.
        resp.setContentType("text/html; charset=UTF-8");
        // Allows the rendered HTML to be fetched from any origin with GET, POST or OPTIONS.
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
        // The caller's map is modified in place, so it must be mutable. Any entries it already has
        // under these five keys are overwritten.
        context.put("resp", resp);
        context.put("req", req);
        context.put("urlMode", UrlMode.AUTO);
        context.put("resourceFilter", new BrinerenWebResourceFilter());
        // Fixed to the single canvas picker resource key, whichever template is rendered.
        context.put("scope", Collections.singletonList("com.brineren.adhoccanvas:canvaspicker"));

        templateRenderer.render(template, context, resp.getWriter());
    }

    /**
     * Accepts only resource names containing "com.brineren" that the default filter also
     * accepts.
     */
    public class BrinerenWebResourceFilter implements WebResourceFilter {
        /**
         * Holds the platform default filter, created by reflection because its available
         * constructor differs between Confluence versions.
         */
        private DefaultWebResourceFilter defaultWebResourceFilter;

        public BrinerenWebResourceFilter() {
            try {
                // Compatibility with Confluence 7
                Constructor<?> defaultWebResourceFilterPre7Constructor = DefaultWebResourceFilter.class.getConstructor();
                // First tries the no-argument constructor.
                defaultWebResourceFilter = (DefaultWebResourceFilter) defaultWebResourceFilterPre7Constructor.newInstance();
            } catch (Throwable throwable) {
                try {
                    // Fall back to the constructor taking a boolean parameter
                    Constructor<?> defaultWebResourceFilterPost7Constructor = DefaultWebResourceFilter.class.getConstructor(boolean.class);
                    // Second attempt uses the one-boolean constructor and passes false. If this
                    // also fails, the error is logged and the field stays unset.
                    defaultWebResourceFilter = (DefaultWebResourceFilter) defaultWebResourceFilterPost7Constructor.newInstance(false);
                } catch (Exception e) {
                    log.error("There was a problem trying to provide forward compatibility with Confluence 7", e);
                }
            }
        }

        public boolean matches(String name) {
            // Because of short-circuit evaluation, names without "com.brineren" return false
            // without ever consulting the default filter.
            return name.contains("com.brineren") && defaultWebResourceFilter.matches(name);
        }
    }
}
