/*
 * Renders the macro as a link to a page attachment. execute gets the page from the render context,
 * which must be a PageContext, and parses the macro parameters. It then loads the attachment
 * through the inherited helper and passes a link built from the result to the injected link
 * renderer. A MacroException from any of these steps is returned as an HTML-encoded error span
 * instead of being thrown.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Renders a link to a file attachment.
 */
public class AttachmentMacro extends AbstractAttachmentMacro {
	private LinkRenderer linkRenderer;

	protected String render(AbstractPage page, Parameters parameters, RenderContext renderContext)
			throws MacroException {
		// The link reads parameters.attachment, so loadAttachment must have run before render is
		// called.
		Link link = new SimpleAttachmentLink(parameters);
		return linkRenderer.renderLink(link, renderContext);
	}

	public String execute(Map parametersMap, String body, RenderContext renderContext) throws MacroException {
		try {
			AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
			Parameters parameters = parseParameters(parametersMap);
			loadAttachment(page, parameters);
			return render(page, parameters, renderContext);
		} catch (MacroException e) {
			// Encoding the message stops exception text from being read as HTML markup.
			return "<span class=\"error\">" + HtmlUtil.htmlEncode(e.getMessage()) + "</span>";
		}
	}

	/**
	 * render uses this renderer, so it must be injected before the first execute.
	 */
	public void setLinkRenderer(LinkRenderer linkRenderer) {
		this.linkRenderer = linkRenderer;
	}

	private class SimpleAttachmentLink extends Link {
		public SimpleAttachmentLink(Parameters parameters) {
			super("");
			url = parameters.attachment.getDownloadPath();
			title = parameters.getTitle();
			linkBody = parameters.getLinkBody();
			relativeUrl = true;
			iconName = "attachment";
		}
	}
}
