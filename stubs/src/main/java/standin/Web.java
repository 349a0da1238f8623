package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.model.WebPanel;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's HTTP side on Jetty: REST modules (Jersey 1.19), XWork actions with Velocity results, plug-in servlets
 * and filters, page views, attachment downloads and the /standin operations. The user of a request comes from the
 * session (/standin/login), Basic auth, or os_username/os_password in the query.
 */
class Web {
    private static final Logger log = LoggerFactory.getLogger(Web.class);
    static final String SESSION_USER = "standin.user";

    private final Host host;
    private final List<HostModule> rest = new CopyOnWriteArrayList<>();
    private final List<HostModule> servlets = new CopyOnWriteArrayList<>();
    private final List<HostModule> filters = new CopyOnWriteArrayList<>();
    private final List<HostModule> fragments = new CopyOnWriteArrayList<>();
    private final List<HostModule> pathConverters = new CopyOnWriteArrayList<>();
    final Map<String, ActionMapping> actions = new LinkedHashMap<>();
    private final Map<com.atlassian.plugin.descriptors.AbstractModuleDescriptor<?>, Object> started = new HashMap<>();
    private Server server;
    private ServletContext servletContext;

    Web(Host host) { this.host = host; }

    /** An XWork action at /namespace/name.action. */
    static final class ActionMapping {
        final HostPlugin plugin;
        final String className;
        final String method;
        final Map<String, Element> results = new HashMap<>();

        ActionMapping(HostPlugin plugin, String className, String method) {
            this.plugin = plugin;
            this.className = className;
            this.method = method;
        }
    }

    void addModule(HostModule module) {
        switch (module.getKind()) {
            case "rest": rest.add(module); break;
            case "servlet": servlets.add(module); break;
            case "servlet-filter": filters.add(module); break;
            case "web-item": case "web-panel": fragments.add(module); break;
            case "path-converter":
                pathConverters.add(module);
                pathConverters.sort(Comparator.comparingInt(m -> Integer.parseInt(m.attribute("weight") == null ? "100" : m.attribute("weight"))));
                break;
            case "xwork":
                for (Element pkg : module.getElement().elements("package")) {
                    String namespace = pkg.attributeValue("namespace", "");
                    for (Element action : pkg.elements("action")) {
                        ActionMapping mapping = new ActionMapping((HostPlugin) module.getPlugin(), action.attributeValue("class"), action.attributeValue("method"));
                        for (Element result : action.elements("result")) mapping.results.put(result.attributeValue("name", "success"), result);
                        for (Element result : pkg.elements("global-results").stream().flatMap(g -> g.elements("result").stream()).toArray(Element[]::new)) {
                            mapping.results.putIfAbsent(result.attributeValue("name", "success"), result);
                        }
                        String path = (namespace.endsWith("/") ? namespace : namespace + "/") + action.attributeValue("name") + ".action";
                        actions.put(path.startsWith("/") ? path : "/" + path, mapping);
                    }
                }
                break;
            default:
        }
    }

    void start(String bind, int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(bind);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        // the host's own web resources (e.g. /images/icons/profilepics/default.png), as the servlet context serves them
        java.net.URL webapp = getClass().getClassLoader().getResource("webapp");
        if (webapp != null) handler.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(webapp));
        handler.addFilter(new FilterHolder(new HostFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        Set<String> served = new HashSet<>();
        for (HostModule module : rest) {
            try {
                String path = module.attribute("path");
                path = path.startsWith("/") ? path : "/" + path;
                // Sections of one plug-in's descriptor may each declare a module for the same path and version:
                // they are served as one module with all their packages.
                if (!served.add(module.getPlugin().getKey() + path + "/" + module.attribute("version"))) continue;
                ResourceConfig config = resources(module);
                if (config.getRootResourceClasses().isEmpty()) {
                    log.warn("REST module {}: no resource classes in the build; skipped", module);
                    continue;
                }
                ServletHolder holder = new ServletHolder(module.getCompleteKey(), new PluginJersey(module, config));
                handler.addServlet(holder, "/rest" + path + "/" + module.attribute("version") + "/*");
                if (served.add(module.getPlugin().getKey() + path + "/latest")) handler.addServlet(holder, "/rest" + path + "/latest/*");
            } catch (RuntimeException e) {
                log.error("REST module {} skipped", module, e);
            }
        }
        handler.addServlet(new ServletHolder(new ActionServlet()), "*.action");
        handler.addServlet(new ServletHolder(new PageServlet()), "/display/*");
        handler.addServlet(new ServletHolder(new PageServlet()), "/x/*");
        handler.addServlet(new ServletHolder(new PluginServlets()), "/plugins/servlet/*");
        handler.addServlet(new ServletHolder(new DownloadServlet()), "/download/attachments/*");
        // temporary export files (e.g. CSV exports) written through the exportDownloadResourceManager
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                try {
                    InputStream data = host.bean(com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager.class)
                            .getResourceReader(null, "/download/temp" + req.getPathInfo(), null).getStreamForReading();
                    res.setContentType(req.getPathInfo().endsWith(".csv") ? "text/csv" : "application/octet-stream");
                    data.transferTo(res.getOutputStream());
                } catch (com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException e) {
                    res.sendError(404);
                }
            }
        }), "/download/temp/*");
        handler.addServlet(new ServletHolder(new StandinServlet(host)), "/standin/*");
        // XML-RPC: the plug-ins' <rpc-xmlrpc> handlers
        handler.addServlet(new ServletHolder(new com.atlassian.confluence.rpc.xmlrpc.XmlRpcServlet(host::bean)), "/rpc/xmlrpc");
        // the host's own REST API (what a remote publisher calls) and the page move of /pages/movepage.action
        ServletHolder restApi = new ServletHolder(new com.atlassian.confluence.plugins.restapi.RestApiServlet(host::bean, host::baseUrl));
        restApi.getRegistration().setMultipartConfig(new javax.servlet.MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        handler.addServlet(restApi, "/rest/api/*");
        handler.addServlet(restApi, "/pages/movepage.action");
        handler.addServlet(new ServletHolder(new PageServlet()), "/");
        server.setHandler(handler);
        server.start();
        servletContext = handler.getServletContext();
        com.atlassian.core.filters.ServletContextThreadLocal.setServletContext(servletContext);
    }

    int port() { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

    void stop() throws Exception {
        if (server != null) server.stop();
    }

    // ---------------------------------------------------------------- users and filters

    private final class HostFilter implements Filter {
        @Override public void init(FilterConfig config) { }
        @Override public void destroy() { }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletResponse res = (HttpServletResponse) response;
            ConfluenceUser user = authenticate((HttpServletRequest) request);
            // as Confluence's login filter: the request names its logged-in user
            HttpServletRequest req = user == null ? (HttpServletRequest) request : new javax.servlet.http.HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override public String getRemoteUser() { return user.getName(); }
            };
            AuthenticatedUserThreadLocal.set(user);
            com.atlassian.core.filters.ServletContextThreadLocal.setRequest(req);
            com.atlassian.core.filters.ServletContextThreadLocal.setResponse(res);
            Velocity.requestContext().put("req", req);
            Velocity.requestContext().put("res", res);
            Velocity.requestContext().put("request", req);
            // as Confluence's struts prepare filter: every request (REST, servlets too) has an action context
            ActionContexts.enter(null, req, res, servletContext);
            try {
                String path = req.getRequestURI();
                List<HostModule> matching = new ArrayList<>();
                for (HostModule filter : filters) {
                    if (filter.getElement().elements("url-pattern").stream().anyMatch(p -> matches(p.getTextTrim(), path))) matching.add(filter);
                }
                matching.sort(Comparator.comparingInt(f -> Integer.parseInt(f.attribute("weight") == null ? "100" : f.attribute("weight"))));
                new Chain(matching, chain).doFilter(req, res);
            } finally {
                ActionContexts.leave();
                AuthenticatedUserThreadLocal.reset();
                com.atlassian.core.filters.ServletContextThreadLocal.clear();
                Velocity.clearRequestContext();
            }
        }
    }

    private final class Chain implements FilterChain {
        private final List<HostModule> filters;
        private final FilterChain last;
        private int next;

        Chain(List<HostModule> filters, FilterChain last) {
            this.filters = filters;
            this.last = last;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            if (next < filters.size()) {
                HostModule module = filters.get(next++);
                ((Filter) initialized(module)).doFilter(request, response, this);
            } else {
                last.doFilter(request, response);
            }
        }
    }

    private ConfluenceUser authenticate(HttpServletRequest req) {
        UserAccessor users = host.bean(UserAccessor.class);
        String trusted = com.atlassian.sal.api.net.DefaultTrustedRequestFactory.userForToken(
                req.getHeader(com.atlassian.sal.api.net.DefaultTrustedRequestFactory.TOKEN_HEADER));
        if (trusted != null) return users.getUserByName(trusted);
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 && users.authenticate(pair[0], pair[1]) ? users.getUserByName(pair[0]) : null;
        }
        Map<String, String> query = query(req.getQueryString());
        if (query.containsKey("os_username")) {
            String name = query.get("os_username");
            if (users.authenticate(name, query.get("os_password"))) {
                req.getSession().setAttribute(SESSION_USER, name);
                return users.getUserByName(name);
            }
            return null;
        }
        Object name = req.getSession(false) == null ? null : req.getSession(false).getAttribute(SESSION_USER);
        return name == null ? null : users.getUserByName((String) name);
    }

    static Map<String, String> query(String queryString) {
        Map<String, String> map = new HashMap<>();
        if (queryString == null) return map;
        for (String pair : queryString.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static boolean matches(String pattern, String path) {
        if (pattern.equals("/*") || pattern.equals("*")) return true;
        if (pattern.endsWith("/*")) return path.equals(pattern.substring(0, pattern.length() - 2)) || path.startsWith(pattern.substring(0, pattern.length() - 1));
        if (pattern.startsWith("*.")) return path.endsWith(pattern.substring(1));
        if (pattern.contains("*")) return path.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        return path.equals(pattern);
    }

    /** A servlet or filter module's object, initialised once with its init-params. */
    private synchronized Object initialized(com.atlassian.plugin.descriptors.AbstractModuleDescriptor<?> module) throws ServletException {
        Object object = started.get(module);
        if (object != null) return object;
        object = module.getModule();
        Map<String, String> params = new HashMap<>();
        for (Element p : module.getElement().elements("init-param")) params.put(p.elementTextTrim("param-name"), p.elementTextTrim("param-value"));
        if (object instanceof javax.servlet.Servlet) {
            ((javax.servlet.Servlet) object).init(new Config(module.getKey(), params));
        } else if (object instanceof Filter) {
            ((Filter) object).init(new Config(module.getKey(), params));
        }
        started.put(module, object);
        return object;
    }

    private final class Config implements ServletConfig, FilterConfig {
        private final String name;
        private final Map<String, String> params;

        Config(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override public String getServletName() { return name; }
        @Override public String getFilterName() { return name; }
        @Override public ServletContext getServletContext() { return servletContext; }
        @Override public String getInitParameter(String key) { return params.get(key); }
        @Override public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
    }

    // ---------------------------------------------------------------- REST

    /** Jersey for one REST module: the resources and providers of its packages, made by the plug-in's context. */
    private final class PluginJersey extends ServletContainer {
        private final HostPlugin plugin;

        PluginJersey(HostModule module, ResourceConfig config) {
            super(config);
            this.plugin = (HostPlugin) module.getPlugin();
        }

        @Override
        protected void initiate(ResourceConfig rc, WebApplication wa) {
            wa.initiate(rc, new IoCComponentProviderFactory() {
                @Override
                public IoCComponentProvider getComponentProvider(Class<?> c) { return getComponentProvider(null, c); }

                @Override
                public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
                    if (!c.isAnnotationPresent(Path.class)) return null;
                    return new IoCInstantiatedComponentProvider() {
                        @Override public Object getInstance() { return plugin.create(c); }
                        @Override public Object getInjectableInstance(Object o) { return o; }
                    };
                }
            });
        }
    }

    private ResourceConfig resources(HostModule module) {
        HostPlugin plugin = (HostPlugin) module.getPlugin();
        List<String> packages = new ArrayList<>();
        for (Element p : module.getElement().elements("package")) packages.add(p.getTextTrim());
        Set<String> others = new LinkedHashSet<>();
        for (HostModule other : rest) {
            if (other == module || other.getPlugin() != plugin) continue;
            boolean samePath = java.util.Objects.equals(other.attribute("path"), module.attribute("path"))
                    && java.util.Objects.equals(other.attribute("version"), module.attribute("version"));
            other.getElement().elements("package").forEach(p -> (samePath ? packages : others).add(p.getTextTrim()));
        }
        Set<Class<?>> classes = new LinkedHashSet<>();
        List<String> classNames = new ArrayList<>(Host.classNames(plugin.getRoot()));
        for (String p : packages) {
            // The package may lie, wholly or in part, in a library the plug-in embeds (here a jar of its own): look on the class path too.
            try {
                org.springframework.core.io.support.PathMatchingResourcePatternResolver resolver =
                        new org.springframework.core.io.support.PathMatchingResourcePatternResolver(getClass().getClassLoader());
                org.springframework.core.type.classreading.SimpleMetadataReaderFactory readers =
                        new org.springframework.core.type.classreading.SimpleMetadataReaderFactory(getClass().getClassLoader());
                for (org.springframework.core.io.Resource r : resolver.getResources("classpath*:" + p.replace('.', '/') + "/**/*.class")) {
                    String name = readers.getMetadataReader(r).getClassMetadata().getClassName();
                    if (!classNames.contains(name)) classNames.add(name);
                }
            } catch (java.io.IOException e) {
                log.warn("REST package {} of {} not readable", p, module, e);
            }
        }
        for (String className : classNames) {
            String pkg = className.contains(".") ? className.substring(0, className.lastIndexOf('.')) : "";
            String own = packages.stream().filter(p -> pkg.equals(p) || pkg.startsWith(p + ".")).max(Comparator.comparingInt(String::length)).orElse(null);
            if (own == null) continue;
            String longerOther = others.stream().filter(p -> p.length() > own.length() && (pkg.equals(p) || pkg.startsWith(p + "."))).findFirst().orElse(null);
            if (longerOther != null) continue;
            try {
                Class<?> c = Class.forName(className, false, getClass().getClassLoader());
                if (c.isAnnotationPresent(Path.class) || c.isAnnotationPresent(Provider.class)) classes.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                log.debug("REST class {} not loadable: {}", className, e.toString());
            }
        }
        classes.add(org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider.class);
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        // No POJO-mapping feature: it would put a plain Jackson provider before the JAXB-aware one above, and
        // Confluence's REST reads JAXB annotations (e.g. @XmlAccessorType(FIELD) on private fields).
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        // As Confluence's REST: a resource method without @AnonymousAllowed (or @UnrestrictedAccess), on it or its class, answers 401 to anonymous callers.
        config.getResourceFilterFactories().add((com.sun.jersey.spi.container.ResourceFilterFactory) method ->
                anonymousAllowed(method) || anonymousAllowed(method.getResource().getResourceClass()) ? List.of() : List.of(LOGIN_REQUIRED));
        return config;
    }

    private static boolean anonymousAllowed(java.lang.reflect.AnnotatedElement element) {
        return element.isAnnotationPresent(com.atlassian.plugins.rest.common.security.AnonymousAllowed.class)
                || element.isAnnotationPresent(com.atlassian.plugins.rest.common.security.UnrestrictedAccess.class)
                || element.isAnnotationPresent(com.atlassian.annotations.security.UnrestrictedAccess.class);
    }

    private static final com.sun.jersey.spi.container.ResourceFilter LOGIN_REQUIRED = new com.sun.jersey.spi.container.ResourceFilter() {
        @Override
        public com.sun.jersey.spi.container.ContainerRequestFilter getRequestFilter() {
            return request -> {
                if (AuthenticatedUserThreadLocal.get() == null) throw new javax.ws.rs.WebApplicationException(401);
                return request;
            };
        }

        @Override public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() { return null; }
    };

    // ---------------------------------------------------------------- actions

    private final class ActionServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String path = req.getServletPath();
            ActionMapping mapping = actions.get(path);
            if (mapping == null) {
                if (path.equals("/pages/viewpage.action")) {
                    viewPage(req, res);
                    return;
                }
                if (path.equals("/longrunningtask.action")) {
                    longRunningTask(req, res);
                    return;
                }
                res.sendError(404, "No action " + path);
                return;
            }
            runAction(mapping, path, req, res);
        }
    }

    /** A request the current user may not make: anonymous callers go to the login page (then back to the request's address), others get 403. */
    private static void notPermitted(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String destination = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        if (AuthenticatedUserThreadLocal.get() == null) res.sendRedirect("/standin/login?os_destination=" + HtmlUtil.urlEncode(destination));
        else res.sendError(403, "Not permitted");
    }

    private void runAction(ActionMapping mapping, String path, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // As Confluence's path security: /admin/ actions are for system administrators, /users/ actions for logged-in users.
        if (path.startsWith("/admin/") && !host.bean(PermissionManager.class).hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_SYSTEM)
                || path.startsWith("/users/") && user == null) {
            notPermitted(req, res);
            return;
        }
        Object action;
        try {
            action = mapping.plugin.create(mapping.plugin.loadClass(mapping.className, getClass()));
        } catch (ClassNotFoundException e) {
            throw new ServletException(e);
        }
        BeanWrapperImpl wrapper = new BeanWrapperImpl(action);
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            String name = param.getKey();
            try {
                if (wrapper.isWritableProperty(name)) {
                    Class<?> type = wrapper.getPropertyType(name);
                    boolean many = type != null && (type.isArray() || java.util.Collection.class.isAssignableFrom(type));
                    wrapper.setPropertyValue(name, many ? param.getValue() : param.getValue()[0]);
                }
            } catch (RuntimeException e) {
                log.debug("Parameter {} not set on {}: {}", name, mapping.className, e.toString());
            }
        }
        if (action instanceof com.atlassian.confluence.spaces.actions.SpaceAware) {
            // As Confluence's space-aware interceptor: the space of the "key" (or "spaceKey") parameter.
            String spaceKey = req.getParameter("key") != null ? req.getParameter("key") : req.getParameter("spaceKey");
            com.atlassian.confluence.spaces.Space space = spaceKey == null ? null : host.bean(com.atlassian.confluence.spaces.SpaceManager.class).getSpace(spaceKey);
            if (space != null) ((com.atlassian.confluence.spaces.actions.SpaceAware) action).setSpace(space);
        }
        if (action instanceof com.atlassian.confluence.pages.actions.PageAware && ((com.atlassian.confluence.pages.actions.PageAware) action).getPage() == null
                && req.getParameter("spaceKey") != null && req.getParameter("title") != null) {
            // As Confluence's page-aware interceptor: without a pageId, the page of that space and title.
            AbstractPage page = host.bean(PageManager.class).getPage(req.getParameter("spaceKey"), req.getParameter("title"));
            if (page != null) ((com.atlassian.confluence.pages.actions.PageAware) action).setPage(page);
        }
        com.atlassian.confluence.spaces.actions.SpaceAware spaceAware = action instanceof com.atlassian.confluence.spaces.actions.SpaceAware
                ? (com.atlassian.confluence.spaces.actions.SpaceAware) action : null;
        if (spaceAware != null && spaceAware.isSpaceRequired() && spaceAware.getSpace() == null) {
            // An action that needs a space is not run without one: Confluence answers page-not-found.
            res.sendError(404, "Page not found");
            return;
        }
        if (spaceAware != null && spaceAware.isViewPermissionRequired() && spaceAware.getSpace() != null
                && !host.bean(PermissionManager.class).hasPermission(user, Permission.VIEW, spaceAware.getSpace())) {
            // As Confluence's space-aware interceptor: a space that the user may not view is not shown.
            notPermitted(req, res);
            return;
        }
        String actionName = path.substring(path.lastIndexOf('/') + 1, path.length() - ".action".length());
        ActionContexts.enter(actionName, req, res, servletContext);
        try {
            if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
                notPermitted(req, res);
                return;
            }
            String methodName = mapping.method == null ? "execute" : mapping.method;
            Method method = action.getClass().getMethod(methodName);
            String result = null;
            if (action instanceof com.opensymphony.xwork.Validateable && !Set.of("input", "doDefault", "back", "cancel", "browse").contains(methodName)) {
                ((com.opensymphony.xwork.Validateable) action).validate();
                if (action instanceof com.opensymphony.xwork.ValidationAware && ((com.opensymphony.xwork.ValidationAware) action).hasErrors()) result = "input";
            }
            if (result == null) result = String.valueOf(method.invoke(action));
            Element resultElement = mapping.results.get(result);
            if (resultElement == null) {
                if (!res.isCommitted() && !"none".equals(result)) res.sendError(500, "No result '" + result + "' for " + path);
                return;
            }
            String location = resultElement.elementTextTrim("param") != null ? resultElement.elementTextTrim("param") : resultElement.getTextTrim();
            String type = resultElement.attributeValue("type", location.endsWith(".vm") ? "velocity" : "dispatcher");
            if (type.startsWith("redirect")) {
                res.sendRedirect(expand(location, wrapper));
            } else if (type.equals("json")) {
                // Confluence's json result: the action's bean (Beanable.getBean()), else the action, as JSON
                Object bean = wrapper.isReadableProperty("bean") ? wrapper.getPropertyValue("bean") : action;
                res.setContentType("application/json;charset=UTF-8");
                new com.fasterxml.jackson.databind.ObjectMapper().writeValue(res.getWriter(), bean);
            } else {
                Map<String, Object> context = Velocity.defaultContext();
                context.put("action", action);
                context.put("i18n", action);
                // the menus of the screen (e.g. $webFragments.items("system.content.action")), decided on the action's web context
                context.put("webFragments", new WebFragments(this, action));
                res.setContentType("text/html;charset=UTF-8");
                Velocity.render(location.startsWith("/") ? location.substring(1) : location, context, res.getWriter());
            }
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            ActionContexts.leave();
        }
    }

    private static String expand(String location, BeanWrapperImpl action) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(location);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = action.isReadableProperty(m.group(1)) ? action.getPropertyValue(m.group(1)) : "";
            String text = String.valueOf(value);
            // A value that is a path (e.g. ${page.urlPath}) is the place to go, not a parameter: not encoded.
            m.appendReplacement(out, Matcher.quoteReplacement(text.startsWith("/") ? text : HtmlUtil.urlEncode(text)));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ---------------------------------------------------------------- plug-in servlets

    private final class PluginServlets extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
            for (HostModule module : servlets) {
                if (module.getElement().elements("url-pattern").stream().anyMatch(p -> matches(p.getTextTrim(), path))) {
                    ((javax.servlet.Servlet) initialized(module)).service(req, res);
                    return;
                }
            }
            // servlet modules of the plug-ins' own module kinds, which register with the servlet module manager
            for (com.atlassian.plugin.servlet.descriptors.ServletModuleDescriptor module
                    : host.bean(com.atlassian.plugin.servlet.DefaultServletModuleManager.class).getServletModules()) {
                if (module.getPaths().stream().anyMatch(p -> matches(p, path))) {
                    ((javax.servlet.Servlet) initialized(module)).service(req, res);
                    return;
                }
            }
            res.sendError(404, "No plug-in servlet at " + path);
        }
    }

    // ---------------------------------------------------------------- page views

    private final class PageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // decoded as the display paths are ("+" for a space in a title)
            String shortPath = req.getPathInfo() == null ? "" : URLDecoder.decode(req.getPathInfo().substring(1), StandardCharsets.UTF_8);
            for (HostModule converter : req.getServletPath().equals("/display") ? pathConverters : List.<HostModule>of()) {
                // a path-converter module turns a short path below /display/ into the action path that serves it
                com.atlassian.confluence.servlet.simpledisplay.PathConverter c = (com.atlassian.confluence.servlet.simpledisplay.PathConverter) converter.getModule();
                if (c.handles(shortPath)) {
                    try {
                        req.getRequestDispatcher(c.getPath(shortPath).getPath()).forward(req, res);
                    } catch (ServletException e) {
                        throw new IOException(e);
                    }
                    return;
                }
            }
            if (req.getServletPath().equals("/display")) {
                String[] parts = (req.getPathInfo() == null ? "" : req.getPathInfo()).split("/", 3);
                Space space = parts.length > 1 ? host.site().space(URLDecoder.decode(parts[1], StandardCharsets.UTF_8)) : null;
                AbstractPage page = space == null ? null : parts.length > 2
                        ? host.bean(PageManager.class).getPage(space.getKey(), URLDecoder.decode(parts[2], StandardCharsets.UTF_8)) : space.getHomePage();
                writePage(page, req, res);
            } else if (req.getServletPath().equals("/x")) {
                // a short link (TinyUrl)
                writePage(host.bean(PageManager.class).getAbstractPage(new com.atlassian.confluence.pages.TinyUrl(shortPath).getPageId()), req, res);
            } else if (req.getRequestURI().equals("/")) {
                index(res);
            } else {
                res.sendError(404);
            }
        }
    }

    private void viewPage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String id = req.getParameter("pageId");
        AbstractPage page = id == null ? host.bean(PageManager.class).getPage(req.getParameter("spaceKey"), req.getParameter("title"))
                : host.bean(PageManager.class).getAbstractPage(Long.parseLong(id));
        writePage(page, req, res);
    }

    /** Confluence's progress page of a long running task that a plug-in started (plain text of its state). */
    private void longRunningTask(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String id = req.getParameter("taskId");
        com.atlassian.core.task.longrunning.LongRunningTask task = id == null ? null : host.bean(com.atlassian.confluence.util.longrunning.LongRunningTaskManager.class)
                .getLongRunningTask(AuthenticatedUserThreadLocal.get(), com.atlassian.confluence.util.longrunning.LongRunningTaskId.valueOf(id));
        if (task == null) {
            res.sendError(404, "No such task");
            return;
        }
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write("<html><body><h2>" + HtmlUtil.htmlEncode(task.getName()) + "</h2><p class=\"task-status\">" + task.getPercentageComplete() + "% "
                + HtmlUtil.htmlEncode(String.valueOf(task.getCurrentStatus())) + (task.isComplete() ? task.isSuccessful() ? " (completed)" : " (failed)" : "") + "</p></body></html>");
    }

    private void writePage(AbstractPage page, HttpServletRequest req, HttpServletResponse res) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (page == null) {
            res.sendError(404, "No such page");
            return;
        }
        if (!host.bean(PermissionManager.class).hasPermission(user, Permission.VIEW, page)) {
            notPermitted(req, res);
            return;
        }
        res.setContentType("text/html;charset=UTF-8");
        // as Confluence's viewpage action: the macros of the page read the request through the action context
        ActionContexts.enter("viewpage", req, res, servletContext);
        try {
            res.getWriter().write(host.renderPageView(page));
        } finally {
            ActionContexts.leave();
        }
    }

    /** The page view: the rendered body, labels, attachments, comments and the web fragments for pages. */
    String pageHtml(AbstractPage page) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        PageContext pageContext = page.toPageContext();
        pageContext.setBaseUrl(host.baseUrl());
        pageContext.setSiteRoot(host.baseUrl());
        String body = host.bean(MarkupRenderer.class).render(page, new DefaultConversionContext(pageContext));
        Map<String, Object> context = new HashMap<>(Velocity.defaultContext());
        context.put("page", page);
        context.put("space", page.getSpace());
        context.put("user", user);
        DefaultWebInterfaceContext wic = new DefaultWebInterfaceContext();
        wic.setPage(page);
        wic.setSpace(page.getSpace());
        wic.setCurrentUser(user);
        context.put("webInterfaceContext", wic);
        // the page view's action (Confluence's ViewPageAction), whose web-interface context the fragments read
        context.put("action", new ConfluenceActionSupport() {
            @Override
            public com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext getWebInterfaceContext() { return wic; }
        });
        context.put("helper", new Helper(page));
        StringBuilder out = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(HtmlUtil.htmlEncode(page.getTitle())).append("</title>\n")
                .append(fragments("web-panel", l -> l.equals("atl.header"), context)).append("</head><body>\n<div id=\"header\">")
                .append(user == null ? "<a href=\"/standin/login\">Log in</a>" : "Logged in as " + HtmlUtil.htmlEncode(user.getFullName()))
                .append(" | <a href=\"").append(page.getSpace() == null ? "/" : page.getSpace().getUrlPath()).append("\">")
                .append(page.getSpace() == null ? "" : HtmlUtil.htmlEncode(page.getSpace().getName())).append("</a></div>\n");
        out.append(fragments("web-item", l -> l.startsWith("system.content") || l.startsWith("system.space") || l.startsWith("page."), context));
        out.append("<h1 id=\"title-text\">").append(HtmlUtil.htmlEncode(page.getTitle())).append("</h1>\n");
        out.append(fragments("web-panel", l -> l.startsWith("atl.page") || l.startsWith("page.") || l.startsWith("atl.general"), context));
        out.append("<div id=\"main-content\" class=\"wiki-content\">\n").append(body).append("\n</div>\n<div id=\"labels\">Labels:");
        for (Label label : page.getLabels()) out.append(" <span class=\"label\">").append(HtmlUtil.htmlEncode(label.toString())).append("</span>");
        out.append("</div>\n<div id=\"attachments\">Attachments:");
        for (Attachment a : page.getLatestVersionsOfAttachments()) {
            out.append(" <a href=\"").append(a.getDownloadPath()).append("\">").append(HtmlUtil.htmlEncode(a.getFileName())).append("</a>");
        }
        out.append("</div>\n<div id=\"comments\">");
        for (Comment c : page.getComments()) {
            out.append("<div class=\"comment\"><b>").append(c.getCreator() == null ? "" : HtmlUtil.htmlEncode(c.getCreator().getFullName()))
                    .append("</b>: ").append(host.bean(MarkupRenderer.class).render(c)).append("</div>");
        }
        return out.append("</div>\n</body></html>\n").toString();
    }

    /** The HTML of the web items (as links) or web panels whose location fits and whose conditions hold. */
    String fragments(String kind, java.util.function.Predicate<String> location, Map<String, Object> context) {
        StringBuilder out = new StringBuilder();
        List<HostModule> shown = new ArrayList<>();
        for (HostModule m : fragments) {
            String where = m.attribute(kind.equals("web-item") ? "section" : "location");
            if (m.getKind().equals(kind) && where != null && location.test(where)) shown.add(m);
        }
        shown.sort(Comparator.comparingInt(m -> Integer.parseInt(m.attribute("weight") == null ? "1000" : m.attribute("weight"))));
        for (HostModule m : shown) {
            try {
                if (!conditionsHold(m, m.getElement(), context)) continue;
                Map<String, Object> ctx = new HashMap<>(context);
                Element provider = m.getElement().element("context-provider");
                if (provider != null) {
                    ContextProvider cp = (ContextProvider) ((HostPlugin) m.getPlugin()).create(m.getPlugin().loadClass(provider.attributeValue("class"), getClass()));
                    cp.init(params(provider));
                    ctx.putAll(cp.getContextMap(ctx));
                }
                if (kind.equals("web-item")) {
                    Element link = m.getElement().element("link");
                    Element label = m.getElement().element("label");
                    String text = label == null ? m.getKey() : label.attributeValue("key") != null ? host.i18n(label.attributeValue("key")) : label.getTextTrim();
                    String href = link == null ? "#" : Velocity.evaluate(link.getTextTrim(), ctx);
                    out.append("<a class=\"web-item\" id=\"").append(m.getKey()).append("\" href=\"").append(HtmlUtil.htmlEncode(href)).append("\">")
                            .append(HtmlUtil.htmlEncode(text)).append("</a>\n");
                } else {
                    out.append("<div class=\"web-panel\" id=\"").append(m.getKey()).append("\">").append(panelHtml(m, ctx)).append("</div>\n");
                }
            } catch (Exception e) {
                log.warn("Web fragment {} failed", m, e);
            }
        }
        return out.toString();
    }

    private String panelHtml(HostModule m, Map<String, Object> ctx) throws Exception {
        if (m.getModuleClass() != null) return ((WebPanel) m.getModule()).getHtml(ctx);
        for (Element resource : m.getElement().elements("resource")) {
            if ("view".equals(resource.attributeValue("name"))) {
                String location = resource.attributeValue("location");
                return Velocity.render(location.startsWith("/") ? location.substring(1) : location, ctx);
            }
        }
        return "";
    }

    /** Evaluates the {@code <condition>} and {@code <conditions type="AND|OR">} children of an element. */
    private boolean conditionsHold(HostModule m, Element element, Map<String, Object> context) throws Exception {
        for (Element c : element.elements()) {
            boolean holds;
            if (c.getName().equals("condition")) {
                Condition condition = (Condition) ((HostPlugin) m.getPlugin()).create(m.getPlugin().loadClass(c.attributeValue("class"), getClass()));
                condition.init(params(c));
                holds = condition.shouldDisplay(context);
                if ("true".equals(c.attributeValue("invert"))) holds = !holds;
            } else if (c.getName().equals("conditions")) {
                boolean or = "OR".equalsIgnoreCase(c.attributeValue("type"));
                holds = !or;
                for (Element inner : c.elements()) {
                    Element wrapper = org.dom4j.DocumentHelper.createElement("wrapper");
                    wrapper.add((Element) inner.clone());
                    boolean h = conditionsHold(m, wrapper, context);
                    holds = or ? holds || h : holds && h;
                }
            } else {
                continue;
            }
            if (!holds) return false;
        }
        return true;
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new HashMap<>();
        for (Element p : element.elements("param")) params.put(p.attributeValue("name"), p.attributeValue("value") != null ? p.attributeValue("value") : p.getTextTrim());
        return params;
    }

    private void index(HttpServletResponse res) throws IOException {
        StringBuilder out = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Stand-in host</title></head><body><h1>Spaces</h1><ul>");
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        for (Space space : host.site().spaces()) {
            if (!host.bean(PermissionManager.class).hasPermission(user, Permission.VIEW, space)) continue;
            out.append("<li>").append(HtmlUtil.htmlEncode(space.getName())).append("<ul>");
            for (Page page : host.bean(PageManager.class).getPages(space, true)) {
                out.append("<li><a href=\"").append(page.getUrlPath()).append("\">").append(HtmlUtil.htmlEncode(page.getTitle())).append("</a></li>");
            }
            out.append("</ul></li>");
        }
        out.append("</ul><p>").append(user == null ? "<a href=\"/standin/login\">Log in</a>" : "Logged in as " + HtmlUtil.htmlEncode(user.getName()))
                .append(" | <a href=\"/standin/\">Host operations</a></p></body></html>");
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write(out.toString());
    }

    private final class DownloadServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String[] parts = req.getPathInfo() == null ? new String[0] : req.getPathInfo().split("/", 3);
            AbstractPage page = parts.length == 3 ? host.bean(PageManager.class).getAbstractPage(Long.parseLong(parts[1])) : null;
            if (page == null || !host.bean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                res.sendError(404);
                return;
            }
            AttachmentManager attachments = host.bean(AttachmentManager.class);
            String name = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
            String version = req.getParameter("version");
            Attachment attachment = version == null ? attachments.getAttachment(page, name) : attachments.getAttachment(page, name, Integer.parseInt(version));
            InputStream data = attachment == null ? null : attachments.getAttachmentData(attachment);
            if (data == null) {
                res.sendError(404);
                return;
            }
            res.setContentType(attachment.getMediaType() == null ? "application/octet-stream" : attachment.getMediaType());
            data.transferTo(res.getOutputStream());
        }
    }
}
