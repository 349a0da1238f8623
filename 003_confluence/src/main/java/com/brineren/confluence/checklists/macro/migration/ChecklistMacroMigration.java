/*
 * Turns a macro's unnamed default parameter into a named one, and subclasses choose that name by
 * overriding getDefaultParameterName.
 */
package com.brineren.confluence.checklists.macro.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public class ChecklistMacroMigration implements MacroMigration
{
    public String getDefaultParameterName()
    {
        return "name";
    }

    @Override
    public MacroDefinition migrate(MacroDefinition macro, ConversionContext context)
    {
        String paramName = getDefaultParameterName();
        String value = macro.getParameters().get(paramName);

        // An explicit named value wins, and the default value is copied in only when that name is
        // absent.
        if (value == null)
        {
            value = macro.getDefaultParameterValue();
            macro.getParameters().put(paramName, value);
        }

        // The same macro object is changed in place and then returned.
        return macro;
    }

}
