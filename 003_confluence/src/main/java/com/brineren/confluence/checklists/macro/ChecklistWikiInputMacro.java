/*
 * Sets up a column for editable wiki-markup input, sized by the cols and rows macro parameters.
 * cols is required and must parse as an integer. rows is optional and defaults to 1.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocWikiInputColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;
import com.opensymphony.util.TextUtils;

import java.util.Map;

@AdhocCanvasColumn(AdhocWikiInputColumnMacro.class)
public class ChecklistWikiInputMacro extends AbstractColumnMacro
{
	public ChecklistWikiInputMacro(ValueManager valueManager, PluginAccessor pluginAccessor)
	{
		super(valueManager, pluginAccessor);
	}
	
	/**
	 * The type and type name are set first, so they are already on the column if a size check
	 * throws. Every error names the column heading.
	 */
	public void parseColumnParameters(Page page, Map parameters, String body, Column column)
			throws MacroException
	{
		String cols = getParameter(page, parameters, "cols");
		String rows = getParameter(page, parameters, "rows");

		column.setType(Column.TYPE_WIKIINPUT);
		column.setTypeName(ColumnType.WIKIINPUT.typeName);
		
		if (TextUtils.stringSet(cols))
		{
			try
			{
				// Non-numeric text such as "10px" is turned into a MacroException rather than
				// escaping as a NumberFormatException.
				column.setCols(Integer.parseInt(cols));
			}
			catch (NumberFormatException e)
			{
				throw new MacroException("invalid cols in column " + column.getHeading());
			}
		}
		else
		{
			throw new MacroException("cols not set in column " + column.getHeading());
		}

		if (TextUtils.stringSet(rows))
		{
			try
			{
				column.setRows(Integer.parseInt(rows));
			}
			catch (NumberFormatException e)
			{
				throw new MacroException("invalid rows in column " + column.getHeading());
			}
		}
		else
		{
			// A missing rows value gives a single-line input.
			column.setRows(1);
		}
	}
}
