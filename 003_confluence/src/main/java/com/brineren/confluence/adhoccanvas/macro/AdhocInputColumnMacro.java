/*
 * Input macro that adds an input column, sized by its own cols parameter, on top of the shared
 * column settings.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.InputColumn;
import com.brineren.confluence.checklists.ValueManager;

public class AdhocInputColumnMacro extends AbstractAdhocColumnMacro {
    public AdhocInputColumnMacro(ValueManager valueManager) {
        super(valueManager);
    }
    @Override
    public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
        // The cols value is read with getInt, so how a missing or non-numeric value is handled
        // depends on MacroParameters.
        return new InputColumn(parameters.heading, parameters.getInt("cols"));
    }
}
