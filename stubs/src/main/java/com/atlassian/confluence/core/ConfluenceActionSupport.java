// Stand-in for the host type com.atlassian.confluence.core.ConfluenceActionSupport: base of Confluence's XWork actions
// (over xwork's ActionSupport); texts come from the plug-ins' i18n resources, services are set by name.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.xwork.ActionSupport;

import java.io.Serializable;
import java.util.List;

public class ConfluenceActionSupport extends ActionSupport {
    protected PermissionManager permissionManager;
    protected SpaceManager spaceManager;
    protected UserAccessor userAccessor;
    protected EventPublisher eventPublisher;
    protected com.atlassian.plugin.PluginAccessor pluginAccessor;

    public void setPluginAccessor(com.atlassian.plugin.PluginAccessor pluginAccessor) { this.pluginAccessor = pluginAccessor; }

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }
    public void setSpaceManager(SpaceManager spaceManager) { this.spaceManager = spaceManager; }
    public SpaceManager getSpaceManager() { return spaceManager; }
    public void setUserAccessor(UserAccessor userAccessor) { this.userAccessor = userAccessor; }
    public void setEventPublisher(EventPublisher eventPublisher) { this.eventPublisher = eventPublisher; }
    public EventPublisher getEventPublisher() { return eventPublisher; }

    public ConfluenceUser getAuthenticatedUser() { return AuthenticatedUserThreadLocal.get(); }

    /** The name of the action being run (the request's action name). */
    public String getActionName() {
        com.opensymphony.xwork.ActionContext context = com.opensymphony.xwork.ActionContext.getContext();
        return context == null ? null : context.getName();
    }

    /** Whether the current user may run the action; the host answers 403 otherwise. */
    public boolean isPermitted() { return true; }

    public String doDefault() throws Exception { return INPUT; }

    @Override
    public String getText(String key) { return i18n().getText(key); }

    @Override
    public String getText(String key, List args) {
        return i18n().getText(key, (Serializable[]) (args == null ? new Serializable[0] : args.stream().map(a -> (Serializable) String.valueOf(a)).toArray(Serializable[]::new)));
    }

    /** Adds the text of the key, formatted with the arguments, as an action error. */
    public void addActionError(String key, Object[] args) { addActionError(getText(key, args)); }

    public String getText(String key, Object[] args) {
        return i18n().getText(key, args == null ? new Serializable[0] : java.util.Arrays.stream(args).map(a -> (Serializable) a).toArray(Serializable[]::new));
    }

    public static String getTextStatic(String key) { return i18n().getText(key); }

    public static String getTextStatic(String key, Object[] args) {
        return i18n().getText(key, java.util.Arrays.stream(args).map(a -> (Serializable) a).toArray(Serializable[]::new));
    }

    public com.atlassian.confluence.languages.LocaleManager getLocaleManager() {
        return ComponentLocator.getComponent(com.atlassian.confluence.languages.LocaleManager.class);
    }

    /** The host's context path and build (the bootstrap manager). */
    public com.atlassian.confluence.setup.BootstrapManager getBootstrapStatusProvider() {
        return ComponentLocator.getComponent(com.atlassian.confluence.setup.BootstrapManager.class);
    }

    public com.atlassian.confluence.setup.BootstrapManager getBootstrapManager() {
        return ComponentLocator.getComponent(com.atlassian.confluence.setup.BootstrapManager.class);
    }

    /** Renders wiki markup (a macro) in the context of no page, as the action's views do. */
    public com.atlassian.confluence.themes.ThemeHelper getHelper() {
        return wiki -> ComponentLocator.getComponent(com.atlassian.renderer.WikiStyleRenderer.class)
                .convertWikiToXHtml(new com.atlassian.confluence.renderer.PageContext(), wiki);
    }

    /** The request being served (null outside a request). */
    protected javax.servlet.http.HttpServletRequest getCurrentRequest() {
        return com.opensymphony.webwork.ServletActionContext.getRequest();
    }

    public boolean isAnonymousUser() { return getAuthenticatedUser() == null; }

    /** The user (and, in page and space actions, the page and space) the action's web fragments are shown for. */
    public com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext getWebInterfaceContext() {
        com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext context =
                new com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext();
        context.setCurrentUser(getAuthenticatedUser());
        return context;
    }

    private static I18nResolver i18n() {
        I18nResolver resolver = ComponentLocator.getComponent(I18nResolver.class);
        return resolver != null ? resolver : new I18nResolver();
    }
}
