/*
 * Wiki macro that adds a wiki column, passing the macro body unchanged as the column content.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.WikiColumn;
import com.brineren.confluence.checklists.ValueManager;

public class AdhocWikiColumnMacro extends AbstractAdhocColumnMacro {

    public AdhocWikiColumnMacro(ValueManager valueManager) {
        super(valueManager);
    }

    @Override
    public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
        return new WikiColumn(parameters.heading, parameters.body);
    }
}
