/*
 * Same default-parameter migration as the base, except that the value is stored under the
 * "heading" key.
 */
package com.brineren.confluence.checklists.macro.migration;

public class ChecklistColumnMacroMigration extends ChecklistMacroMigration
{

    @Override
    public String getDefaultParameterName()
    {
        return "heading";
    }

}
