/*
 * Stores a macro's unnamed default parameter under the "attribute" key, using the base migration's
 * copy step.
 */
package com.brineren.confluence.checklists.macro.migration;

public class ChecklistAttributeMacroMigration extends ChecklistMacroMigration
{

    @Override
    public String getDefaultParameterName()
    {
        return "attribute";
    }
}
