/*
 * Turns a column macro into a read-only wiki column that shows one metadata value per row page.
 * parseColumnParameters takes the value name from the name parameter, or from the column heading
 * when that is unset, and sets the column body to a macro call that fetches the value.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.renderer.v2.macro.MacroManager;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocMetadataColumnMacro;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;
import com.opensymphony.util.TextUtils;

import java.util.Map;

@AdhocCanvasColumn(AdhocMetadataColumnMacro.class)
public class ChecklistMetadataMacro extends AbstractColumnMacro {
	public static final String PARAM_NAME = "name";

	final MacroManager macroManager;
	public ChecklistMetadataMacro(ValueManager valueManager, PluginAccessor pluginAccessor, MacroManager macroManager) {
		super(valueManager, pluginAccessor);
		this.macroManager = macroManager;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void parseColumnParameters(Page page, Map parameters, String body,
			Column column) throws MacroException {
		String name = getParameter(page, parameters, PARAM_NAME);
		if (!TextUtils.stringSet(name)) {
			name = column.getHeading();
		}
		column.setType(Column.TYPE_WIKI);
		column.setTypeName(ColumnType.METADATA.typeName);
		// Prefers the metadata-from macro when it is enabled, giving {metadata-from:Owner}.
		// Otherwise it builds {checklist-attribute:attribute=Owner}.
		if (macroManager.getEnabledMacro("metadata-from") != null) {
			column.setBody("{metadata-from:"+name+"}");
		} else {
			// Fall back to using Attribute macro
			column.setBody("{checklist-attribute:attribute="
					+ name + "}");
		}
		// Read-only, since the cell shows a macro result rather than an entered value.
		column.setReadOnly(true);
	}
}
