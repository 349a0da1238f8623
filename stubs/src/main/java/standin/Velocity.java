/*
 * Holds one lazily built Velocity engine that loads templates from the class path, with caching
 * and UTF-8. Two maps are merged into every default context: a global one shared by all threads
 * and a per-thread request map that the host must clear after each request. Request values
 * override global ones, which override the basic entries. Each render copies the given map into a
 * fresh VelocityContext, so variables a template sets do not reach the caller's map.
 */
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's Velocity 1.7 engine: templates from the class path (one namespace for every plug-in), and the usual
 * context Confluence gives templates.
 */
public final class Velocity {
    private static final ThreadLocal<Map<String, Object>> REQUEST_CONTEXT = ThreadLocal.withInitial(HashMap::new);
    private static final Map<String, Object> GLOBAL_CONTEXT = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile VelocityEngine engine;
    private static volatile String baseUrl = "";

    private Velocity() { }

    public static VelocityEngine engine() {
        if (engine == null) {
            synchronized (Velocity.class) {
                if (engine == null) {
                    VelocityEngine e = new VelocityEngine();
                    e.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
                    e.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
                    e.setProperty("classpath.resource.loader.cache", "true");
                    e.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
                    e.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
                    e.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
                    e.setProperty("velocimacro.library", "");
                    e.init();
                    engine = e;
                }
            }
        }
        return engine;
    }

    static void setBaseUrl(String url) { baseUrl = url; }

    public static String getBaseUrl() { return baseUrl; }

    /** Values the host adds to every template context of the current request (e.g. req, res). */
    public static Map<String, Object> requestContext() { return REQUEST_CONTEXT.get(); }

    static void clearRequestContext() { REQUEST_CONTEXT.remove(); }

    /** Values in every template context: the plug-ins' velocity-context-items. */
    public static Map<String, Object> globalContext() { return GLOBAL_CONTEXT; }

    /** The usual context: htmlUtil, generalUtil, i18n (getText), baseUrl, the current user, the velocity-context-items and, within a request, req and res. */
    public static Map<String, Object> defaultContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("htmlUtil", new HtmlUtil());
        context.put("generalUtil", new com.atlassian.confluence.util.GeneralUtil());
        Object i18n = com.atlassian.sal.api.component.ComponentLocator.getComponent(com.atlassian.sal.api.message.I18nResolver.class);
        if (i18n != null) context.put("i18n", i18n);
        context.put("baseUrl", baseUrl);
        context.put("contextPath", "");
        context.put("remoteUser", AuthenticatedUserThreadLocal.get());
        context.put("currentUser", AuthenticatedUserThreadLocal.get());
        context.putAll(GLOBAL_CONTEXT);
        context.putAll(REQUEST_CONTEXT.get());
        return context;
    }

    public static void render(String templatePath, Map<String, ?> context, Writer writer) throws Exception {
        engine().mergeTemplate(templatePath, "UTF-8", new VelocityContext(new HashMap<>(context)), writer);
    }

    public static String render(String templatePath, Map<String, ?> context) throws Exception {
        StringWriter writer = new StringWriter();
        render(templatePath, context, writer);
        return writer.toString();
    }

    public static String evaluate(String template, Map<String, ?> context) throws Exception {
        StringWriter writer = new StringWriter();
        engine().evaluate(new VelocityContext(new HashMap<>(context)), writer, "inline", template);
        return writer.toString();
    }
}
