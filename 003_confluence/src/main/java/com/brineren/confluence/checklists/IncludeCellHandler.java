/*
 * Fills a checklist cell with the page's rendered content, fetched from the checklist manager on
 * each read, and keeps the cell read-only.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.checklists.model.Column;

public class IncludeCellHandler extends CellHandler {


    @Override
    public String getValue(SpaceContentEntityObject entity, Page page, Column column) {
        // Only the page decides the value; the entity and column arguments go unused.
        return getChecklistManager().getRenderedPageContent(page);
    }

    /**
     * Writes are dropped, so the cell never stores a value of its own.
     */
    @Override
    public void setValue(SpaceContentEntityObject entity, Page page, Column column, String value) {
        // do nothing
    }

    @Override
    public String renderValue(SubRenderer subRenderer, RenderContext renderContext, Column column, String value) {
        // The value was already rendered by getValue, so it is returned without using the
        // sub-renderer.
        return value;
    }

    @Override
    public RenderMode getRenderMode() {
        return null;
    }

    @Override
    public String getTemplate(Column column) {
        return null;
    }

}
