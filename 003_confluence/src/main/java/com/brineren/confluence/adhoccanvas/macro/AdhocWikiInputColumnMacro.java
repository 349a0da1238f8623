/*
 * Wiki input macro that adds a wiki input column sized by its own cols and rows parameters.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.WikiInputColumn;
import com.brineren.confluence.checklists.ValueManager;

public class AdhocWikiInputColumnMacro extends AbstractAdhocColumnMacro {

    public AdhocWikiInputColumnMacro(ValueManager valueManager) {
        super(valueManager);
    }

    @Override
    public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
        // The rows value is read through the getInt overload that takes 1 as an extra first
        // argument, while cols uses the one-argument form.
        return new WikiInputColumn(parameters.heading, parameters.getInt("cols"), parameters.getInt(1, "rows"));
    }
}
