/*
 * Renders the boards page for GET requests by filling a Velocity context and passing it to a
 * template renderer that writes straight to the response. At init, the servlet reads its
 * "resource" init parameter once into a field that every later request shares. Each request then
 * adds the response, the URL mode, that resource as a scope list, a two-letter language and a
 * development-instance flag. It also adds a "CML" map holding the context path, a namespace, the
 * plugin servlet path and the current username.
 */
package com.brineren.confluence.boards.servlet;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class BoardDisplayServlet extends HttpServlet {

    private static final String RESOURCE = "resource";
    private final String TEMPLATE = "boards/templates/boards-main.vm";
    private final TemplateRenderer renderer;
    /**
     * Assigned only in init, so it is null until then, or if the init parameter is absent.
     */
    private String resource;
    protected final AdhocLicenseManager licenseManager;

    @Autowired
    public BoardDisplayServlet(final TemplateRenderer renderer, final AdhocLicenseManager licenseManager) {
        this.renderer = renderer;
        this.licenseManager = licenseManager;
    }

    @Override
    public void init() {
        resource = getServletConfig().getInitParameter(RESOURCE);
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        final Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("resp", response);
        context.put("urlMode", UrlMode.AUTO);
        // Wraps the single configured resource as a one-element list.
        context.put("scope", Collections.singletonList(resource));
        // Uses a "loc" parameter of at least two characters, else the request locale; only its
        // language prefix is kept, e.g. "en_GB" gives "en".
        final String loc = request.getParameter("loc");
        context.put("lang", loc != null && loc.length() >= 2 ? loc.substring(0, 2) : request.getLocale().getLanguage());
        context.put("isDevelopment", licenseManager.isDevelopmentInstance());

        final Map<String, Object> cml = new HashMap<>();
        // Read from the thread-local set for the current request; null when nobody is logged in.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        cml.put("cp", request.getContextPath());
        cml.put("ns", "cb");
        cml.put("plugincp", "/plugins/servlet/boards");
        // An anonymous request gets an empty string rather than null.
        cml.put("username", user != null ? user.getName() : "");
        
        context.put("CML", cml);

        renderer.render(TEMPLATE, context, response.getWriter());
    }
}
