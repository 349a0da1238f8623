/*
 * Serves the publishing client page by filling a Velocity context and rendering
 * templates/client/remote.vm straight to the response writer. init reads the resource init
 * parameter once, and each doGet reuses it as a single-entry scope next to the response, the URL
 * mode, a two-letter language and a CML map of paths and the user name. Any failure while building
 * or rendering is logged and turned into a 500 status.
 */
package com.brineren.confluence.publishing.servlet;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUIServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ClientUIServlet.class);
    private static final String RESOURCE = "resource";
    private static final String UAKEY = "TO BE DEFINED";

    private final TemplateRenderer renderer;

    private String resource;

    public ClientUIServlet(final TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void init() {
        // Read once when the container initializes the servlet; if the parameter is missing, the
        // scope list holds a single null.
        this.resource = getServletConfig().getInitParameter(RESOURCE);
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response)  {
        try {
            // Starts from Confluence's default Velocity context, so the template also sees the
            // standard helpers that context carries.
            final Map<String, Object> context = MacroUtils.defaultVelocityContext();
            context.put("resp", response);
            context.put("urlMode", UrlMode.AUTO);
            context.put("scope", Collections.singletonList(this.resource));
            // Keeps the first two characters of "loc", e.g. "en_US" becomes "en". A missing or
            // one-character parameter throws before rendering, and the catch logs it and sets an error status.
            context.put("lang", request.getParameter("loc").substring(0,2));
            final Map<String, Object> cml = new HashMap<>();
            cml.put("cp", request.getContextPath());
            cml.put("plugincp", "/plugins/servlet/publishing/client");
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // Anonymous requests have no user on the thread, so the template gets an empty name
            // instead of null.
            cml.put("username", user != null ? user.getName() : "");
            context.put("CML", cml);
            this.renderer.render("templates/client/remote.vm", context, response.getWriter());
        } catch (final Exception e) {
            log.error("Unexpected error while initializing template resources", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
