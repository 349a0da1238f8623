/*
 * Cell handler that shows a row page's excerpt. The value comes through the checklist manager, so
 * it is empty when the user cannot view the page. Rendering converts it from storage format to
 * view HTML inside a small-text span. The cell is read-only and uses no template.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.checklists.model.Column;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcerptCellHandler extends CellHandler {
	private static final Logger log = LoggerFactory.getLogger(ExcerptCellHandler.class);

	@Override
	public String getValue(SpaceContentEntityObject entity, Page page,
			Column column) {
		return getChecklistManager().getPageExcerpt(page);
	}

	/**
	 * Excerpts are not written back; the input is discarded.
	 */
	@Override
	public void setValue(SpaceContentEntityObject entity, Page page,
			Column column, String value) {
	}

	@Override
	public RenderMode getRenderMode() {
		return RenderMode.INLINE;
	}

	@Override
	public String renderValue(SubRenderer subRenderer,
			RenderContext renderContext, Column column, String value) {
		XhtmlContent xhcontent = getXhtmlContent();

		try {
			// Both checked exceptions from the conversion are logged and replaced by a fixed
			// message, so a bad excerpt still yields a cell instead of failing the whole table.
			value = xhcontent.convertStorageToView(value, new DefaultConversionContext(renderContext));
		} catch (XMLStreamException e) {
			log.error("",e);
			value = "Error rendering excerpt";
		} catch (XhtmlException e) {
			log.error("",e);
			value = "Error rendering excerpt";
		}
		return "<span class=\"smalltext\">" + value + "</span>";
	}

	@Override
	public String getTemplate(Column column) {
		return null;
	}
}
