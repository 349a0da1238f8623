/*
 * Page link macro that adds a page column, choosing an edit link or a view link from its
 * destination parameter.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.PageColumn;
import com.brineren.confluence.checklists.ValueManager;

public class AdhocPageRefColumnMacro extends AbstractAdhocColumnMacro {

    public AdhocPageRefColumnMacro(ValueManager valueManager) {
        super(valueManager);
    }

    @Override
    public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
        // Only "edit", in any letter case, gives EDITLINK, so "EDIT" also works; any other value,
        // or no value, gives VIEWLINK.
        if ("edit".equalsIgnoreCase(parameters.get("destination"))) {
            return new PageColumn(parameters.heading, PageColumn.Type.EDITLINK);
        }
        return new PageColumn(parameters.heading, PageColumn.Type.VIEWLINK);
    }
}
