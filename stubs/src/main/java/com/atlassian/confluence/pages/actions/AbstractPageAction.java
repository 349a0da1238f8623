// Stand-in for the host type com.atlassian.confluence.pages.actions.AbstractPageAction: base of the
// actions of a page (request parameter "pageId"); the page is loaded from the page manager.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public abstract class AbstractPageAction extends AbstractSpaceAction {
    protected PageManager pageManager;
    private long pageId;
    private AbstractPage page;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
        this.page = null;
    }

    public AbstractPage getPage() {
        if (page == null && pageId != 0 && pageManager != null) {
            page = pageManager.getAbstractPage(pageId);
        }
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
        this.pageId = page == null ? 0 : page.getId();
    }

    @Override
    public String getSpaceKey() {
        return getPage() != null ? getPage().getSpaceKey() : super.getSpaceKey();
    }

    @Override
    public Space getSpace() {
        return getPage() != null ? getPage().getSpace() : super.getSpace();
    }

    @Override
    public com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext getWebInterfaceContext() {
        com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext context =
                com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext.copyOf(super.getWebInterfaceContext());
        context.setPage(getPage());
        return context;
    }
}
