package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;

/**
 * Base of the mappers that rebuild activities of a stored version of a page.
 */
public class ContentMapper {

    protected final PageManager pageManager;

    public ContentMapper(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * The given version of the page, or the page itself when that version is not found.
     */
    protected AbstractPage buildContent(AbstractPage page, int version) {
        AbstractPage versionPage = (AbstractPage) pageManager.getOtherVersion(page, version);
        return versionPage != null ? versionPage : page;
    }
}
