/*
 * Adds a label column to the checklist. The label comes from the label parameter, or else from the
 * heading in lower case. It must pass Confluence's LabelParser for the current user, otherwise the
 * column is rejected. When Adhoc Canvas is enabled, the annotation makes the base class run
 * AdhocLabelColumnMacro first.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocLabelColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;
import com.opensymphony.util.TextUtils;

import java.util.Map;

/**
 * Checklist label macro, add a column with label given in label parameter
 */
@AdhocCanvasColumn(AdhocLabelColumnMacro.class)
public class ChecklistLabelMacro extends AbstractColumnMacro {

    private static final String PARAM_LABEL = "label";

    public ChecklistLabelMacro(ValueManager valueManager, PluginAccessor pluginAccessor) {
        super(valueManager, pluginAccessor);
    }

    @Override
    public void parseColumnParameters(Page page, Map parameters, String body, Column column) throws MacroException {

        column.setType(Column.TYPE_LABEL);
        column.setTypeName(ColumnType.LABEL.typeName);
        // The label passes through keyword replacement like the other parameters read with
        // getParameter.
        String label = getParameter(page, parameters, PARAM_LABEL);
        // Falls back to the heading in lower case. For example, a heading "Reviewed" with no label
        // gives the label "reviewed".
        if (!TextUtils.stringSet(label) && column.getHeading() != null)
            label = column.getHeading().toLowerCase();

        /* verify label validity */
        if (LabelParser.parse(label, AuthenticatedUserThreadLocal.get()) == null)
            throw new MacroException("labels cannot contain " + LabelParser.getInvalidCharactersAsString()
                    + " in column " + column.getHeading());

        // The label is stored only after it has passed validation, so a rejected label never
        // reaches the column.
        column.setLabel(label);

    }

}
