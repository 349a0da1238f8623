/*
 * Renders a page to HTML for PDF output in the same way as the parent builder, except that the
 * conversion context also carries a snapshots-mode property set to true.
 */
package com.brineren.confluence.snapshots.export;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.renderer.PageContext;
import com.brineren.confluence.extra.flyingpdf.html.RenderedXhtmlBuilder;

public class OverridenRenderedXhtmlBuilder extends RenderedXhtmlBuilder {

    /**
     * The page context carries the global base URL and pdf as its output type. The full content
     * tree is attached only when one is given, so a null tree leaves the context's default in
     * place.
     */
    @Override public String renderToHtml(AbstractPage page, ContentTree fullContentTree) {
        PageContext pageContext = page.toPageContext();
        pageContext.setBaseUrl(settingsManager.getGlobalSettings().getBaseUrl());
        pageContext.setOutputType("pdf");

        DefaultConversionContext ctx = new DefaultConversionContext(pageContext);
        if (fullContentTree != null) {
            ctx.setContentTree(fullContentTree);
        }
        ctx.setProperty("snapshots-mode", true);
        return xhtmlRenderer.render(page, ctx);
    }
}
