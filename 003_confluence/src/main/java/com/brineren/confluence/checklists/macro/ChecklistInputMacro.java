/*
 * Adds an editable input column whose width comes from the required cols parameter. The parameter
 * is read through getParameter, so keywords in it are replaced first. When Adhoc Canvas is
 * enabled, the annotation makes the base class run AdhocInputColumnMacro first.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocInputColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;
import com.opensymphony.util.TextUtils;

import java.util.Map;

/**
 * Checklist input macro, add an input column with the width given in cols parameter
 */
@AdhocCanvasColumn(AdhocInputColumnMacro.class)
public class ChecklistInputMacro extends AbstractColumnMacro {

    public ChecklistInputMacro(ValueManager valueManager, PluginAccessor pluginAccessor) {
        super(valueManager, pluginAccessor);
    }

    @Override
    public void parseColumnParameters(Page page, Map parameters, String body, Column column) throws MacroException {
        // Unlike ChecklistColumnMacro, cols here passes through keyword replacement, and no rows
        // value is set.
        String cols = getParameter(page, parameters, PARAM_COLS);
        column.setType(Column.TYPE_INPUT);
        column.setTypeName(ColumnType.INPUT.typeName);
        // The type is already set before this check, but a missing cols still aborts the column,
        // so it is never added to the list.
        if (!TextUtils.stringSet(cols))
            throw new MacroException("cols not set in column " + column.getHeading());

        try {
            // The value must parse as a plain int. For example, "30" is accepted and "30 chars"
            // fails with an invalid cols error.
            column.setCols(Integer.parseInt(cols));
        } catch (NumberFormatException e) {
            throw new MacroException("invalid cols in column " + column.getHeading());
        }

    }

}
