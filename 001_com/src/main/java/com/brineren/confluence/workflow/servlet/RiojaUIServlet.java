/*
 * Serves the Rioja UI page for GET requests by rendering the Velocity template
 * templates/riojaui/remote.vm. Startup reads the resource init parameter once. Each request then
 * fills a default macro Velocity context with the response, a URL mode, that resource as the
 * scope, a two-letter language, and a CML map describing the installed product, context paths,
 * plugin key, current user and plugin version. Any failure while building or rendering the page is
 * logged and answered with status 500 instead of propagating.
 */
package com.brineren.confluence.workflow.servlet;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiojaUIServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(RiojaUIServlet.class);

    private static final String RESOURCE = "resource";

    private final TemplateRenderer renderer;
    private final WorkflowsFeatureManager featureManager;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    /**
     * Set by init and null until then; doGet wraps it in a one-element scope list.
     */
    private String resource;

    public RiojaUIServlet(@ComponentImport TemplateRenderer renderer, WorkflowsFeatureManager featureManager, WorkflowConfigurationManager workflowConfigurationManager) {
        this.renderer = renderer;
        this.featureManager = featureManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    public void init() {
        this.resource = this.getServletConfig().getInitParameter(RESOURCE);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            Map<String, Object> context = MacroUtils.defaultVelocityContext();
            context.put("resp", response);
            context.put("urlMode", getAutoUrlModeConf9Compat());
            context.put("scope", Collections.singletonList(this.resource));
            // The language is the first two characters of the loc parameter, so "en_GB" gives
            // "en". A missing loc, or one shorter than two characters, throws here, and the catch
            // below turns that into a 500.
            context.put("lang", request.getParameter("loc").substring(0,2));
            Map<String, Object> cml = new HashMap<>();
            // Approvals wins over Lite when both flags are set; every other case is "cw".
            String product = this.featureManager.isApprovalsApp() ? "approvals" : this.featureManager.isWorkflowsLiteApp() ? "lite" : "cw";
            String pluginKey = this.featureManager.getPluginKey();
            cml.put("cp", request.getContextPath());
            cml.put("plugincp", "/plugins/servlet/workflows/rioja");
            cml.put("isWorkflowsApp", this.featureManager.isWorkflowsApp());
            cml.put("isWorkflowsLiteApp", this.featureManager.isWorkflowsLiteApp());
            cml.put("isApprovalsApp", this.featureManager.isApprovalsApp());
            cml.put("product", product);
            cml.put("pluginKey", pluginKey);
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // An anonymous request has no user and gets an empty username.
            cml.put("username", user != null ? user.getName() : "");
            cml.put("pluginVersion", workflowConfigurationManager.getPluginVersionNumber());
            context.put("CML", cml);
            renderer.render("templates/riojaui/remote.vm", context, response.getWriter());
        } catch (Exception ex) {
            log.error("Error doGet of RiojaUIServlet: {}", ex.getMessage(), ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * @return com.atlassian.webresource.api.UrlMode#AUTO for Conf 9, com.atlassian.plugin.webresource.UrlMode#AUTO for previous versions.
     */
    private Object getAutoUrlModeConf9Compat() {
        // The enum class is loaded by name so that either API can be used: a version string
        // starting with "9" selects the webresource api class, and any other version selects the
        // older plugin class. AUTO is then looked up by name. A class missing from the classpath
        // becomes an unchecked exception, which doGet catches.
        try {
            Object autoEnum;
            if (GeneralUtil.getVersionNumber().startsWith(String.valueOf(9))) {
                autoEnum = Enum.valueOf((Class<Enum>) Class.forName("com.atlassian.webresource.api.UrlMode"), "AUTO");
            } else {
                autoEnum = Enum.valueOf((Class<Enum>) Class.forName("com.atlassian.plugin.webresource.UrlMode"), "AUTO");
            }
            return autoEnum;
        } catch (ClassNotFoundException e) {
            log.error("Confluence UrlMode couldn't be initialized.", e);
            throw new RuntimeException(e);
        }
    }

}
