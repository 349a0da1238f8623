/*
 * Takes each cell's value straight from its column's body, ignoring the entity and page. It asks
 * for full wiki rendering and supplies no template.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.checklists.model.Column;

public class WikiCellHandler extends CellHandler {

    @Override
    public String getValue(SpaceContentEntityObject entity, Page page, Column column) {
        return column.getBody();
    }

    /**
     * Writes are dropped, so the value read back always stays the column body.
     */
    @Override
    public void setValue(SpaceContentEntityObject entity, Page page, Column column, String value) {
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String getTemplate(Column column) {
        return null;
    }
}
