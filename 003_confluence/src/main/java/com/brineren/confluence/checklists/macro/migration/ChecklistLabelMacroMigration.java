/*
 * Migrates a macro by first copying its unnamed default parameter to "heading", then filling
 * "label" from "heading" when no label was given.
 */
package com.brineren.confluence.checklists.macro.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public class ChecklistLabelMacroMigration extends ChecklistMacroMigration
{

    @Override
    public String getDefaultParameterName()
    {
        return "heading";
    }

    @Override
    public MacroDefinition migrate(MacroDefinition macro, ConversionContext context)
    {
        macro = super.migrate(macro, context);
        // This runs after the base step, so an unnamed value also reaches "label", while an
        // explicit label is kept.
        if (null == macro.getParameters().get("label"))
        {
            macro.getParameters().put("label", macro.getParameters().get("heading"));
        }
        return macro;
    }
}
