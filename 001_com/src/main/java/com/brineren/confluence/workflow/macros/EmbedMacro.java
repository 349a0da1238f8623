/*
 * Embeds an attachment image by building wiki image markup and rendering it with the injected
 * sub-renderer. The attachment is loaded only after that render succeeds. When an older version is
 * requested, a version query is added to the first occurrence of the file name in the rendered
 * HTML. A MacroException from parsing or loading becomes an HTML-encoded error span.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts an image in a page or blog.
 */
public class EmbedMacro extends AbstractAttachmentMacro {

	public static final RenderMode RENDER_MODE = RenderMode.allow(1056L);
	public static final String ERROR_TAG = "<span class=\"error\"";

	private SubRenderer subRenderer;

	public String execute(Map parametersMap, String body, RenderContext renderContext) throws MacroException {
		try {
			AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
			Parameters parameters = parseParameters(parametersMap);
			
			// For example, fileName "a.png" with thumbnail set and properties "width=100" gives
			// "!a.png|thumbnail|width=100!".
			StringBuffer sb = new StringBuffer("!");
			sb.append(parameters.fileName);
			if (parameters.thumbnail)
				sb.append("|").append("thumbnail");
			if (TextUtils.stringSet(parameters.properties))
				sb.append("|").append(parameters.properties);
			sb.append("!");
			
			String renderedImage = subRenderer.render(sb.toString(), renderContext, RENDER_MODE);
			
			// If the sub-renderer's output contains the error tag, that output is returned
			// unchanged and the attachment is never loaded.
			if (renderedImage.indexOf(ERROR_TAG) >= 0)
				return renderedImage;	// an error occurred.

			loadAttachment(page, parameters);
			// No suffix is added when the attachment is the latest version or the requested
			// version is zero or negative.
			if (parameters.attachment.isLatestVersion() || parameters.version <= 0)
				return renderedImage;
			// Quoting keeps characters such as dots in the file name literal in both the pattern
			// and the replacement. Only the first match changes, so with version 2 "a.png" becomes
			// "a.png?version=2".
			return renderedImage.replaceFirst(Pattern.quote(parameters.fileName),
					Matcher.quoteReplacement(parameters.fileName + "?version=" + parameters.version));
		} catch (MacroException e) {
			return "<span class=\"error\">" + HtmlUtil.htmlEncode(e.getMessage()) + "</span>";
		}
	}

	public void setSubRenderer(SubRenderer subRenderer) {
		this.subRenderer = subRenderer;
	}
}
