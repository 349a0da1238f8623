/*
 * Label macro that adds a label column after it settles on a label name and checks that the name
 * is a valid Confluence label for the current user.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.LabelColumn;
import com.brineren.confluence.checklists.ValueManager;

public class AdhocLabelColumnMacro extends AbstractAdhocColumnMacro {
    public AdhocLabelColumnMacro(ValueManager valueManager) {
        super(valueManager);
    }
    @Override
    public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
        // An explicit label parameter takes priority over the heading.
        String label = parameters.get("label");
        if (label == null) {
            if (parameters.heading == null) {
                throw new MacroExecutionException("A label or heading is required");
            }
            // The label is taken from the heading in lower case, so a heading of "Status" becomes
            // the label "status".
            label = parameters.heading.toLowerCase();
        }
        // LabelParser returns null for text it cannot parse as a label for the current thread's
        // user, and that result is turned into a macro error.
        if (LabelParser.parse(label, AuthenticatedUserThreadLocal.get()) == null) {
            throw new MacroExecutionException("Invalid label '" + label + "'");
        }
        return new LabelColumn(parameters.heading, label);
    }
}
