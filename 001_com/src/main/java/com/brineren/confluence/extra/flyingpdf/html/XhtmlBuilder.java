package com.brineren.confluence.extra.flyingpdf.html;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.spaces.Space;

import org.w3c.dom.Document;

/**
 * Builds the XHTML document of an export: the pages of a content tree, or one blog post.
 */
public interface XhtmlBuilder
{
    Document buildHtml(ContentTree contentTree, Space space, boolean isSpaceExport);

    Document buildHtml(BlogPost blogPost, boolean isSpaceExport);
}
