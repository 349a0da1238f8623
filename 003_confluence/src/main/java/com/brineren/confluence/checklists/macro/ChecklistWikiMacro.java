/*
 * Sets up a column whose content is the macro's plain-text body, stored unchanged on the column
 * and marked read-only.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocWikiColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;

import java.util.Map;

@AdhocCanvasColumn(AdhocWikiColumnMacro.class)
public class ChecklistWikiMacro extends AbstractColumnMacro
{
	public ChecklistWikiMacro(ValueManager valueManager, PluginAccessor pluginAccessor)
	{
		super(valueManager, pluginAccessor);
	}

	public boolean hasBody()
	{
		return true;
	}

    /**
     * The body arrives as plain text, so setBody stores the markup exactly as it was written.
     */
    public Macro.BodyType getBodyType()
    {
        return Macro.BodyType.PLAIN_TEXT;
    }

	public void parseColumnParameters(Page page, Map parameters, String body, Column column)
			throws MacroException
	{
		column.setType(Column.TYPE_WIKI);
		column.setTypeName(ColumnType.WIKI.typeName);
		column.setBody(body);
		// This replaces whatever read-only flag the column was constructed with.
		column.setReadOnly(true);
	}
}
