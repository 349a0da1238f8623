/*
 * Turns an include location into a page through the page manager, taking the space either from the
 * location or from the rendering context. The context overloads only choose a default space key
 * and then hand over to the private resolve.
 */
package com.brineren.confluence.workflow.macros.include.imported;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.renderer.RenderContext;
import com.atlassian.confluence.renderer.PageContext;

/**
 * Finds the page that an include macro names: "Title" in the space of the page being rendered, or
 * "SPACEKEY:Title".
 */
public class DefaultPageProviderAdvancedMacros implements PageProviderAdvancedMacros {

    private final PageManager pageManager;

    public DefaultPageProviderAdvancedMacros(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public ContentEntityObject resolve(String location, ConversionContext conversionContext) {
        return resolve(location, conversionContext.getSpaceKey());
    }

    @Override
    public ContentEntityObject resolve(Link link, ConversionContext context) {
        return null;
    }

    @Override
    public ContentEntityObject resolve(String location, RenderContext context) {
        // Only a PageContext carries a space key. Any other render context gives no default, so
        // only "SPACE:Title" locations resolve.
        return resolve(location, context instanceof PageContext ? ((PageContext) context).getSpaceKey() : null);
    }

    private ContentEntityObject resolve(String location, String defaultSpaceKey) {
        if (location == null) return null;
        int colon = location.indexOf(':');
        // Only a colon after the first character splits the location. "DOC:A:B" gives space DOC
        // and title "A:B"; ":Home" keeps the default space and the title ":Home".
        String spaceKey = colon > 0 ? location.substring(0, colon).trim() : defaultSpaceKey;
        String title = colon > 0 ? location.substring(colon + 1).trim() : location.trim();
        // With no space key, the page manager is not asked at all.
        return spaceKey == null ? null : pageManager.getPage(spaceKey, title);
    }
}
