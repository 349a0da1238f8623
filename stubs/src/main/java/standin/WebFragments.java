package standin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The web items and panels of a screen that an action shows, as Confluence's page frame would show them around it:
 * their conditions decide on the action's web interface context (its page, space, user and parameters).
 */
public final class WebFragments {
    private final Web web;
    private final Map<String, Object> context = new HashMap<>();

    WebFragments(Web web, Object action) {
        this.web = web;
        // web-item links use the usual context ($generalUtil, $htmlUtil, $baseUrl), as on the page view
        context.putAll(Velocity.defaultContext());
        context.put("action", action);
        if (action instanceof ConfluenceActionSupport) {
            WebInterfaceContext wic = ((ConfluenceActionSupport) action).getWebInterfaceContext();
            context.put("webInterfaceContext", wic);
            context.put("page", wic.getPage());
            context.put("space", wic.getSpace());
            context.put("user", wic.getCurrentUser());
        }
    }

    /** The links of the web items whose section starts with the prefix (e.g. "system.content.action"). */
    public String items(String sectionPrefix) { return web.fragments("web-item", s -> s.startsWith(sectionPrefix), context); }

    /** The web panels whose location starts with the prefix. */
    public String panels(String locationPrefix) { return web.fragments("web-panel", l -> l.startsWith(locationPrefix), context); }
}
