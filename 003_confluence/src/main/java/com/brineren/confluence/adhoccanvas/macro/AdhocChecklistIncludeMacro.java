/*
 * Include macro that adds a page column of the INCLUDE type with the parsed heading. It reads no
 * parameters of its own, so it relies only on the shared settings.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.PageColumn;
import com.brineren.confluence.checklists.ValueManager;

public class AdhocChecklistIncludeMacro extends AbstractAdhocColumnMacro {
    public AdhocChecklistIncludeMacro(ValueManager valueManager) {
        super(valueManager);
    }

    @Override
    public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
        return new PageColumn(parameters.heading, PageColumn.Type.INCLUDE);
    }
}
