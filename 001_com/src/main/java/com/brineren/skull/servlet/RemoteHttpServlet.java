/*
 * Serves the page for each remote web-resource module: init builds a map from each
 * RemoteWebResourcesDescriptor action to its module key, and doGet sends anonymous users to login
 * and otherwise renders remote.vm. render takes the module from the last URI segment, looks up its
 * key, and fills the template context with the request, response, parameters, translations and a
 * one-entry scope of pluginKey:moduleKey. pluginKey and i18nNameKey come from setters called by
 * the dispatcher descriptor, so init and render depend on them being set first.
 */
package com.brineren.skull.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;
import com.brineren.skull.descriptor.RemoteWebResourcesDescriptor;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Renders the remote ui.
 */
public class RemoteHttpServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(com.brineren.skull.servlet.RemoteHttpServlet.class);

    private final TemplateRenderer templateRenderer;
    private final LoginUriProvider loginUriProvider;
    private final PluginAccessor pluginAccessor;
    private final I18nResolver i18nResolver;
    private String pluginKey;
    private String i18nNameKey;
    /**
     * Maps action to module key; filled only in init, which must have run before render.
     */
    private Map<String, String> moduleKeys;

    public RemoteHttpServlet(TemplateRenderer templateRenderer,
                             LoginUriProvider loginUriProvider,
                             PluginAccessor pluginAccessor,
                             I18nResolver i18nResolver) {
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.pluginAccessor = pluginAccessor;
        this.i18nResolver = i18nResolver;

    }


    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The full request URL is passed as the return address so the login page can send the user
        // back here.
        response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
    }

    @Override
    public void init() throws ServletException {
        super.init();
        moduleKeys = new HashMap<>();
        // Needs pluginKey to be set already, since the plugin is looked up by it.
        Collection<ModuleDescriptor<?>> descriptors = pluginAccessor.getPlugin(pluginKey).getModuleDescriptors();
        for (ModuleDescriptor<?> descriptor : descriptors) {
            // Exact class comparison, so subclasses of the descriptor are not collected; a later
            // descriptor with the same action replaces an earlier one in the map.
            if (descriptor.getClass() == RemoteWebResourcesDescriptor.class) {
                RemoteWebResourcesDescriptor remoteDescriptor = (RemoteWebResourcesDescriptor) descriptor;
                moduleKeys.put(remoteDescriptor.getAction(), remoteDescriptor.getKey());
            }
        }
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        User user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            redirectToLogin(req, resp);
            return;
        }

        Map<String, Object> context = new HashMap<>();
        render(req, resp, "/templates/com/brineren/skull/vm/remote.vm", context);
    }

    public void setPluginKey(final String pluginKey) {
        this.pluginKey = pluginKey;
    }


    public void setI18nNameKey(final String i18nNameKey) {
        this.i18nNameKey = i18nNameKey;
    }

    private String getModuleName(HttpServletRequest req) {
        String uri = req.getRequestURI();
        int ix = uri.lastIndexOf('/');
        // For /plugins/servlet/remote/edit the result is edit; a trailing slash, as in /a/ where
        // ix 2 is not below length minus one, or a lone leading slash where ix is 0, gives null.
        if (ix > 0 && ix < uri.length() - 1) {
            return uri.substring(ix + 1);
        } else {
            return null;
        }
    }

    private Map<String, String> getParameters(HttpServletRequest req) {
        Map<String, String[]> map = req.getParameterMap();
        Map<String, String> parameters = new HashMap<>();
        for (String key : map.keySet()) {
            // Only the first value of a repeated parameter is kept; for ?a=1&a=2 the map holds
            // a=1.
            parameters.put(key, map.get(key)[0]);
        }
        return parameters;
    }

    public void render(HttpServletRequest req, HttpServletResponse resp, final String template,
                       final Map<String, Object> context) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");

        String module = getModuleName(req);
        // Stored actions are never null, because the descriptor rejects a missing one, so a null
        // module name finds no key.
        String moduleKey = moduleKeys.get(module);

        context.put("i18nKeyMap", makeI18nKeyMap(i18nNameKey));
        context.put("resp", resp);
        context.put("req", req);
        context.put("urlMode", UrlMode.AUTO);
        context.put("params", getParameters(req));

        // scope parts of the web ui to only resources required by this component
        context.put("scope", Collections.singletonList(pluginKey + ":" + moduleKey));

        // The writer is taken after the content type is set, so the UTF-8 charset applies to it.
        templateRenderer.render(template, context, resp.getWriter());
    }

    /**
     * Despite its name, the parameter is used as a ResourceBundle base name; render passes
     * i18nNameKey.
     */
    public Map<String, String> makeI18nKeyMap(String moduleKey) {

        Map<String, String> i18nMap = Maps.newHashMap();

        if (i18nNameKey != null) {
            // Keys come from the default-locale bundle, while each value comes from i18nResolver;
            // getBundle throws MissingResourceException when no bundle has that base name.
            ResourceBundle resourceBundle = ResourceBundle.getBundle(moduleKey);
            for (String key : resourceBundle.keySet()) {
                i18nMap.put(key, i18nResolver.getText(key));
            }
        }
        // Empty when no i18n name key was set.
        return i18nMap;
    }
}
