// Stand-in for the host type com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext: a
// WebInterfaceContext over a map with the keys "user", "page", "space", "targetUser" and any other parameters.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.HashMap;
import java.util.Map;

public class DefaultWebInterfaceContext implements WebInterfaceContext {

    private final Map<String, Object> parameters = new HashMap<>();

    public DefaultWebInterfaceContext() { }

    public static DefaultWebInterfaceContext copyOf(WebInterfaceContext context) {
        DefaultWebInterfaceContext copy = new DefaultWebInterfaceContext();
        if (context != null) copy.parameters.putAll(context.toMap());
        return copy;
    }

    /** The context of a web fragment's Map context: a WebInterfaceContext under "webInterfaceContext" or the map's own page/space/user. */
    public static WebInterfaceContext createFrom(Map<String, Object> context) {
        Object wic = context.get("webInterfaceContext");
        if (wic instanceof WebInterfaceContext) return (WebInterfaceContext) wic;
        DefaultWebInterfaceContext result = new DefaultWebInterfaceContext();
        result.parameters.putAll(context);
        return result;
    }

    @Override
    public ConfluenceUser getCurrentUser() {
        Object user = parameters.get("user");
        return user instanceof ConfluenceUser ? (ConfluenceUser) user : AuthenticatedUserThreadLocal.get();
    }

    public void setCurrentUser(ConfluenceUser user) { parameters.put("user", user); }

    @Override
    public AbstractPage getPage() {
        Object page = parameters.get("page");
        return page instanceof AbstractPage ? (AbstractPage) page : null;
    }

    public void setPage(AbstractPage page) { parameters.put("page", page); }

    @Override
    public Space getSpace() {
        Object space = parameters.get("space");
        if (space instanceof Space) return (Space) space;
        return getPage() == null ? null : getPage().getSpace();
    }

    public void setSpace(Space space) { parameters.put("space", space); }

    @Override
    public Object getParameter(String key) { return parameters.get(key); }

    public void setParameter(String key, Object value) { parameters.put(key, value); }

    @Override
    public boolean hasParameter(String key) { return parameters.containsKey(key); }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(parameters);
        map.put("webInterfaceContext", this);
        return map;
    }
}
