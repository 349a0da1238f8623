// Stand-in for the host type com.atlassian.confluence.pages.actions.ViewPageAction: the page view (result "success"),
// for users who may view the page.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.security.Permission;

public class ViewPageAction extends AbstractPageAction implements PageAware {

    @Override
    public String execute() throws Exception {
        return getPage() == null ? ERROR : SUCCESS;
    }

    @Override
    public boolean isPermitted() {
        return getPage() != null && (permissionManager == null
                || permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage()));
    }

    /** The page's body rendered to view HTML (its macros run). */
    public String getPageXHtmlContent() {
        com.atlassian.confluence.content.render.xhtml.Renderer renderer =
                com.atlassian.sal.api.component.ComponentLocator.getComponent(com.atlassian.confluence.content.render.xhtml.Renderer.class);
        return getPage() == null || renderer == null ? "" : renderer.render(getPage());
    }

    /** The page, its space and the user, for conditions and web items. */
    public WebInterfaceContext getWebInterfaceContext() {
        DefaultWebInterfaceContext context = new DefaultWebInterfaceContext();
        context.setPage(getPage());
        context.setCurrentUser(getAuthenticatedUser());
        return context;
    }

    @Override
    public boolean isPageRequired() { return true; }

    @Override
    public boolean isLatestVersionRequired() { return false; }
}
