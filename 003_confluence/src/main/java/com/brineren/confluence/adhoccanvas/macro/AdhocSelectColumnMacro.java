/*
 * Turns a select-column macro into a column whose options come from the macro body, one option per
 * line. Label-backed columns are chosen by "uselabels", and "usersgroup" is rejected unless labels
 * are used.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoccanvas.UnsupportedFeatureException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoccanvas.model.types.SelectLabelColumn;
import com.brineren.confluence.adhoccanvas.model.types.SelectValueColumn;
import com.brineren.confluence.adhoccanvas.model.types.SelectableColumn;
import com.brineren.confluence.checklists.ValueManager;
import com.opensymphony.util.TextUtils;

import java.util.StringTokenizer;

public class AdhocSelectColumnMacro extends AbstractAdhocColumnMacro {

	public AdhocSelectColumnMacro(ValueManager valueManager) {
		super(valueManager);
	}

	@Override
	public AdhocColumn makeColumn(ColumnParameters parameters) throws MacroExecutionException {
		// uselabels is checked first, so a usersgroup value is ignored when labels are on.
		boolean useLabels = parameters.getFlag("uselabels");
		String usersGroup = parameters.get("usersgroup");

		SelectableColumn column;
		if (useLabels) {
			column = new SelectLabelColumn(parameters.heading);
		} else if (TextUtils.stringSet(usersGroup)) {
			throw new UnsupportedFeatureException("User selection is not supported in Comala Canvas");
		} else {
			column = new SelectValueColumn(parameters.heading);
		}
		addOptions(column, parameters.body, useLabels);
		return column;
	}

	private void addOptions(SelectableColumn column, String body, boolean uselabels) throws MacroExecutionException {
		if (TextUtils.stringSet(body)) {
			StringTokenizer options = new StringTokenizer(body, "\r\n");
			while (options.hasMoreTokens()) {
				String optionline = options.nextToken().trim();
				if (optionline.length() > 0) {
					// if option line contains |, it either has id|valuetoshow or just id
					int ix = optionline.indexOf("|");
					String id;
					String option;
					// The check is ix > 0, not ix >= 0, so a line starting with "|" is kept whole
					// as both id and text.
					if (ix > 0) {
						id = optionline.substring(0, ix);
						option = optionline.substring(ix + 1);
					} else {
						option = optionline;
						id = option;
					}

					// labels must be valid as well.
					if (uselabels && LabelParser.parse(id, AuthenticatedUserThreadLocal.get()) == null)
						throw new MacroExecutionException("Options to be used to label pages must have ids that " + "do not include " + LabelParser.getInvalidCharactersAsString() + " in column " + column.getHeader());

					// Options keep the order of the body lines.
					column.addOption(id, option);
				}
			}
		}
	}

}
