/*
 * Generic column macro whose kind comes from the type parameter. It supports label, input and
 * excerpt columns, and any other type parsed by Column is rejected. Its type-specific parameters
 * are read raw from the map, without the keyword replacement used by getParameter. An input column
 * becomes a wiki column that shows the stored attribute when it is read-only, and an editable
 * wiki-input column otherwise.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.opensymphony.util.TextUtils;

import java.util.Map;

/**
 * Column macro with the column type given in the type parameter; see also ChecklistLabelMacro,
 * ChecklistExcerptMacro, ChecklistIncludeMacro and ChecklistInputMacro.
 */
public class ChecklistColumnMacro extends AbstractColumnMacro {
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_OLDHEADING = "heading";
    private static final String PARAM_LABEL = "label";

    public ChecklistColumnMacro(ValueManager valueManager, PluginAccessor pluginAccessor) {
        super(valueManager, pluginAccessor);
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        /* copy old heading parameter in new heading parameter */
        parameters.put(PARAM_HEADING, parameters.get(PARAM_OLDHEADING));

        // Control then passes to the base class, which parses the heading and calls
        // parseColumnParameters below.
        return super.execute(parameters, body, renderContext);
    }

    @Override
    public void parseColumnParameters(Page page, Map parameters, String body, Column column) throws MacroException {
        // These values are read straight from the map, so keywords in them are not replaced.
        String strtype = (String) parameters.get(PARAM_TYPE);
        String label = (String) parameters.get(PARAM_LABEL);
        String cols = (String) parameters.get(PARAM_COLS);
        String rows = (String) parameters.get(PARAM_ROWS);

        if (!TextUtils.stringSet(strtype))
            throw new MacroException("column type not set");
        // A type name that parseType does not recognise gives TYPE_NONE and is rejected.
        int type = Column.parseType(strtype);

        if (type == Column.TYPE_NONE)
            throw new MacroException("invalid column type " + strtype);

        column.setType(type);

        switch (column.getType()) {
        case Column.TYPE_LABEL:
            // A label column needs an explicit label here; unlike ChecklistLabelMacro, it does not
            // fall back to the heading.
            if (!TextUtils.stringSet(label))
                throw new MacroException("label not set in column " + column.getHeading());

            /* verify label validity */
            if (LabelParser.parse(label, AuthenticatedUserThreadLocal.get()) == null)
                throw new MacroException("labels cannot contain " + LabelParser.getInvalidCharactersAsString());

            column.setLabel(label);
            break;
        case Column.TYPE_INPUT:
            // A read-only input column is turned into a wiki column whose body shows the value
            // stored under this column's key through the checklist-attribute macro.
            if (column.isReadOnly()) {
                column.setType(Column.TYPE_WIKI);
                column.setBody("{checklist-attribute:attribute=" + column.getKey() + "}");
            } else {
                // An editable input column needs a cols value that parses as an int, for example
                // "40"; "40px" is rejected.
                column.setType(Column.TYPE_WIKIINPUT);

                if (!TextUtils.stringSet(cols))
                    throw new MacroException("cols not set in column " + column.getHeading());

                try {
                    column.setCols(Integer.parseInt(cols));
                } catch (NumberFormatException e) {
                    throw new MacroException("invalid cols in column " + column.getHeading());
                }
            }

            // Rows applies in both branches. When rows is unset it is 1, and a value that is not
            // numeric aborts the column.
            if (TextUtils.stringSet(rows)) {
                try {
                    column.setRows(Integer.parseInt(rows));
                } catch (NumberFormatException e) {
                    throw new MacroException("invalid rows in column " + column.getHeading());
                }
            } else
                column.setRows(1);

            break;
        case Column.TYPE_EXCERPT: {
            // Excerpt columns are always read-only, whatever the readonly parameter says.
            column.setReadOnly(true);
            break;
        }
        default:
            // Reached for types that parseType accepts but this switch does not handle, for
            // example an include type.
            throw new MacroException("invalid column type " + strtype + " in column " + column.getHeading());
        }
    }

}
