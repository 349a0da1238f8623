// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.migration.WikiToXhtmlMigrator: turns
// wiki markup into storage format, through the host's XhtmlContent.
package com.atlassian.confluence.content.render.xhtml.migration;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import standin.HostService;

import java.util.List;

@HostService({"wikiToXhtmlMigrator"})
public class WikiToXhtmlMigrator {
    private final XhtmlContent xhtmlContent;

    public WikiToXhtmlMigrator(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public String migrate(String wiki, RenderContext renderContext, List<RuntimeException> migrationExceptions) {
        return xhtmlContent.convertWikiToStorage(wiki, new DefaultConversionContext(renderContext), migrationExceptions);
    }
}
