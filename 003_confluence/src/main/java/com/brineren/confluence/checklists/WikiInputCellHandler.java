/*
 * Keeps the inherited value handling, but renders cells in every wiki render mode through the
 * wikiinputcell Velocity template.
 */
package com.brineren.confluence.checklists;

import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.checklists.model.Column;

public class WikiInputCellHandler extends MetadataCellHandler {

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String getTemplate(Column column) {
        return "templates/wikiinputcell.vm";
    }
}
