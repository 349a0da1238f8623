/*
 * Adds an excerpt column to the checklist. The base class parses the heading and the common
 * parameters, and this macro only fixes the column's type code and type name to excerpt. When
 * Adhoc Canvas is enabled, the annotation makes the base class run AdhocExcerptColumnMacro first.
 * No parameter specific to this macro is read.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocExcerptColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;

import java.util.Map;

/**
 * Checklist excerpt macro, add a column with excerpt of the page
 */
@AdhocCanvasColumn(AdhocExcerptColumnMacro.class)
public class ChecklistExcerptMacro extends AbstractColumnMacro {

    public ChecklistExcerptMacro(ValueManager valueManager, PluginAccessor pluginAccessor) {
        super(valueManager, pluginAccessor);
    }

    @Override
    public void parseColumnParameters(Page page, Map parameters, String body, Column column) throws MacroException {
        // Both the numeric type and the type name from ColumnType are set, so code that reads
        // either one sees an excerpt column.
        column.setType(Column.TYPE_EXCERPT);
        column.setTypeName(ColumnType.EXCERPT.typeName);
    }

}
