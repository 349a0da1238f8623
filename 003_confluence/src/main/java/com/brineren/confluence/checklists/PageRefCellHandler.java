/*
 * Cell handler whose value is the row page's id as a string. Sorting and rendering look that id up
 * again through the checklist manager, which makes no permission check. The cell cannot be edited:
 * setValue ignores input.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.checklists.model.Column;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.web.util.HtmlUtils;

public class PageRefCellHandler extends CellHandler {
	@Override
	public String getValue(SpaceContentEntityObject entity, Page page, Column column) {
		return page.getIdAsString();
	}

	@Override
	public String makeSortValue(String value) {
		// Sorts by the HTML-escaped page title rather than the numeric id; a page that no longer
		// exists sorts with an empty key.
		Page page = getChecklistManager().getPageAndLogNotFound(NumberUtils.createLong(value));
		if (page != null) {
			String escapedPageTitle = HtmlUtils.htmlEscape(page.getTitle());
			return super.makeSortValue(escapedPageTitle);
		}
		else
			return "";
	}

	@Override
	public void setValue(SpaceContentEntityObject entity, Page page, Column column, String value) {
	}

	@Override
	public RenderMode getRenderMode() {
		return RenderMode.INLINE;
	}

	/*
	 * renders a link to the referenced page, or a notice when the page cannot be found
	 */
	@Override
	public String renderValue(SubRenderer subRenderer, RenderContext renderContext, Column column, String value) {
		String link;
		
		Page page = getChecklistManager().getPageAndLogNotFound(NumberUtils.createLong(value));
		if (page != null) {
			String escapedPageTitle = HtmlUtils.htmlEscape(page.getTitle());
			// Edit-link columns point at the edit action for the page id, and other columns link
			// to the page's own URL path; both start with the site root and use the escaped title
			// as link text.
			if (column.isEditLink())
				link = "<a href=\"" + renderContext.getSiteRoot() + "/pages/editpage.action?pageId=" + page.getIdAsString() + "\">" +  escapedPageTitle + "</a>";
			else
				link = "<a href=\"" + renderContext.getSiteRoot() +  page.getUrlPath() + "\">" + escapedPageTitle + "</a>";
		} else {
			// An unknown id shows a plain notice with the raw value instead of a link.
			link = "cannot get " + value;
		}
		return link;
	}

	@Override
	public String getTemplate(Column column) {
		return null;
	}
}
