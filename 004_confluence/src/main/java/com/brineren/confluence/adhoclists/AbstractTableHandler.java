/*
 * Creates and saves Confluence pages in a space, optionally as a child of a parent page, with the
 * body given either as wiki markup or as ready body content. Wiki markup is cleaned and converted
 * to storage format by a migrator that afterPropertiesSet fetches from the container, so the wiki
 * path works only after Spring has initialised the bean. Both paths reject an invalid title with a
 * localized AdhocListsException before building anything.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.confluence.content.render.xhtml.migration.WikiToXhtmlMigrator;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

public class AbstractTableHandler implements TableHandler, InitializingBean {

    protected PageManager pageManager;
    /**
     * Null until afterPropertiesSet runs, and setPageContent depends on it.
     */
    protected WikiToXhtmlMigrator wikiToXhtmlMigrator;

    public AbstractTableHandler(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * Leaves the page body untouched when the cleaned markup is not set according to
     * TextUtils.stringSet, so an empty wiki body yields a page with no content.
     */
    protected void setPageContent(String wiki, AbstractPage page) {
        wiki = AdhocListsUtils.clean(wiki);
        if (TextUtils.stringSet(wiki)) {
            List<RuntimeException> runtimeExceptions = Lists.newArrayList();
            String storage = wikiToXhtmlMigrator.migrate(wiki, page.toPageContext(), runtimeExceptions);
            page.setBodyAsString(storage);
        }
    }


    @Override
    public Page createPageWikiBody(Space space, String pageName, String wikiBody, Page parent) throws AdhocListsException {
        if (!Page.isValidPageTitle(pageName)) {
            throw new AdhocListsException(ConfluenceActionSupport.getTextStatic("adhoclists.boards.card.page.invalid"));
        }
        Page page = new Page();

        if (parent != null) {
            parent.addChild(page);
        }

        page.setTitle(pageName);
        // The space is set before the body is converted, so the conversion context carries it.
        page.setSpace(space);
        setPageContent(wikiBody, page);

        pageManager.saveContentEntity(page, null);
        return page;
    }


    public Page createPage(Space space, String pageName, BodyContent content, Page parent) throws AdhocListsException {
        if (!Page.isValidPageTitle(pageName)) {
            throw new AdhocListsException(ConfluenceActionSupport.getTextStatic("adhoclists.boards.card.page.invalid"));
        }

        Page page = new Page();
        if (parent != null) {
            parent.addChild(page);
        }

        page.setTitle(pageName);
        // The body is copied as given, with no cleaning or wiki conversion, so the caller supplies
        // the final body text.
        page.setBodyAsString(content.getBody());
        page.setSpace(space);

        pageManager.saveContentEntity(page, null);
        return page;
    }

    @Override
    public void afterPropertiesSet() {
        wikiToXhtmlMigrator = (WikiToXhtmlMigrator) ContainerManager.getComponent("wikiToXhtmlMigrator", WikiToXhtmlMigrator.class);
    }
}
