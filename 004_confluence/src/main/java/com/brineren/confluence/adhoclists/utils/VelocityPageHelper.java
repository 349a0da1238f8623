/*
 * Renders content for Velocity templates in the context of a page. It converts wiki markup to
 * XHTML through the wiki renderer and converts storage format to view HTML through XhtmlContent.
 * Each wiki rendering pushes a suppressed render mode onto the page's context before converting.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.opensymphony.util.TextUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityPageHelper
{
  private static final Logger log = LoggerFactory.getLogger(VelocityPageHelper.class);

  private WikiStyleRenderer wikiStyleRenderer;
  private XhtmlContent xhtmlContent;

  public VelocityPageHelper(WikiStyleRenderer wikiStyleRenderer, XhtmlContent xhtmlContent)
  {
    this.wikiStyleRenderer = wikiStyleRenderer;
    this.xhtmlContent = xhtmlContent;
  }

  public String renderMarkupHtml(AbstractPage page, String wiki)
  {
    // A null page or blank markup yields an empty string, and nothing is rendered.
    if ((page != null) && (TextUtils.stringSet(wiki))) {
      PageContext pageContext = page.toPageContext();
      pageContext.pushRenderMode(RenderMode.suppress(256L));
      return this.wikiStyleRenderer.convertWikiToXHtml(pageContext, wiki);
    }
    return "";
  }

  /**
   * HTML entities are decoded before conversion, so "&lt;b&gt;" reaches the wiki renderer as
   * "<b>". There is no null check on page.
   */
  public String renderMarkupUnescapedHtml(AbstractPage page, String wiki)
  {
    // The page context is created fresh for this call, so the pushed render mode affects only this
    // conversion.
    PageContext pageContext = page.toPageContext();
    pageContext.pushRenderMode(RenderMode.suppress(256L));
    return this.wikiStyleRenderer.convertWikiToXHtml(pageContext, StringEscapeUtils.unescapeHtml(wiki));
  }

  @HtmlSafe
  public String convertStorageToView(AbstractPage page, String storage) {
    String view = "";
    try {
      ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
      view = this.xhtmlContent.convertStorageToView(storage, conversionContext);
    } catch (Exception e) {
      log.error("Error parsing macro in storage format to HTML", e);
    }
    return view;
  }

  public WikiStyleRenderer getWikiStyleRenderer() {
    return this.wikiStyleRenderer;
  }
}
