/*
 * Builds a metadata column whose heading comes from the column parameters and whose value name
 * comes from "name", falling back to the heading when that is absent or empty.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.MetadataColumn;
import com.brineren.confluence.checklists.ValueManager;
import com.opensymphony.util.TextUtils;

public class AdhocMetadataColumnMacro extends AbstractAdhocColumnMacro {

	public AdhocMetadataColumnMacro(ValueManager valueManager) {
		super(valueManager);
	}

	@Override
	public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
		String valueName = parameters.get("name");
		if (!TextUtils.stringSet(valueName))
			valueName = parameters.heading;
		return new MetadataColumn(parameters.heading, valueName);
	}

}
