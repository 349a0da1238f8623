/*
 * Builds one jsoup document per export and converts it to a W3C DOM. The tree variant walks each
 * root and then its children depth-first, while the blog variant adds a single page. Each page
 * becomes a div holding an h1 title and the body rendered by the injected view renderer. Both
 * setters must have run, through Spring autowiring, before any build.
 */
package com.brineren.confluence.extra.flyingpdf.html;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.ContentNode;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Element;
import org.w3c.dom.Document;

/**
 * Builds the export XHTML from the rendered (view) form of each page: one section per page with
 * its title as heading.
 */
public class RenderedXhtmlBuilder implements XhtmlBuilder
{
    protected SettingsManager settingsManager;
    /**
     * Spring injects the bean qualified as viewRenderer here.
     */
    protected Renderer xhtmlRenderer;

    @org.springframework.beans.factory.annotation.Autowired
    public void setSettingsManager(SettingsManager settingsManager)
    {
        this.settingsManager = settingsManager;
    }

    /** The host's view renderer (storage format to HTML). */
    @org.springframework.beans.factory.annotation.Autowired
    public void setXhtmlRenderer(@org.springframework.beans.factory.annotation.Qualifier("viewRenderer") Renderer xhtmlRenderer)
    {
        this.xhtmlRenderer = xhtmlRenderer;
    }

    @Override
    public Document buildHtml(ContentTree contentTree, Space space, boolean isSpaceExport)
    {
        // A null space yields an empty document title.
        org.jsoup.nodes.Document html = newDocument(space == null ? "" : space.getName());
        for (ContentNode node : contentTree.getRootNodes())
        {
            appendNode(html, node, contentTree);
        }
        return W3CDom.convert(html);
    }

    private void appendNode(org.jsoup.nodes.Document html, ContentNode node, ContentTree tree)
    {
        // Parent before children: a root A with children B and C, where B has child D, gives
        // sections A, B, D, C.
        appendPage(html, node.getPage(), tree);
        for (ContentNode child : node.getChildren())
        {
            appendNode(html, child, tree);
        }
    }

    @Override
    public Document buildHtml(BlogPost blogPost, boolean isSpaceExport)
    {
        org.jsoup.nodes.Document html = newDocument(blogPost.getTitle());
        // A blog post has no content tree, so renderToHtml gets null and sets none on its context.
        appendPage(html, blogPost, null);
        return W3CDom.convert(html);
    }

    /**
     * The page body in its view (HTML) form.
     */
    public String renderToHtml(AbstractPage page, ContentTree fullContentTree)
    {
        DefaultConversionContext ctx = new DefaultConversionContext(page.toPageContext());
        // The full tree lets rendering inside a page see the whole export; it is only set when one
        // is given.
        if (fullContentTree != null)
        {
            ctx.setContentTree(fullContentTree);
        }
        return xhtmlRenderer.render(page, ctx);
    }

    private org.jsoup.nodes.Document newDocument(String title)
    {
        // A fixed skeleton guarantees that head, title and body exist before title and body are
        // used.
        org.jsoup.nodes.Document html = Jsoup.parse("<html><head><title></title></head><body></body></html>");
        html.title(title == null ? "" : title);
        html.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);
        return html;
    }

    private void appendPage(org.jsoup.nodes.Document html, AbstractPage page, ContentTree tree)
    {
        Element section = html.body().appendElement("div").addClass("pagecontent");
        // text escapes the title and maps a null title to an empty heading.
        section.appendElement("h1").text(page.getTitle() == null ? "" : page.getTitle());
        // html parses the rendered markup into child nodes instead of escaping it as text.
        section.appendElement("div").html(renderToHtml(page, tree));
    }
}
