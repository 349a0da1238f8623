/*
 * Cell handler for a checkbox bound to a column's label. The value is "true" or "false" depending
 * on whether the row page carries the label, and changes go through the checklist manager's
 * permission-checked label methods.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.checklists.model.Column;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class LabelCellHandler extends CellHandler {
	@Override
	public String getValue(SpaceContentEntityObject entity, Page page, Column column) {
		return Boolean.toString(page.getLabels().contains(column.getLabel()));
	}

	@Override
	public String makeSortValue(String value) {
		// Maps the boolean text to 1 or 0 so checked rows sort together.
		return Boolean.TRUE.toString().equals(value) ? "1" : "0";
	}

	@Override
	public void setValue(SpaceContentEntityObject entity, Page page,
			Column column, String value) {
		// Any value other than exactly "true", including null or empty, adds the label; "true"
		// removes it.
		boolean setLabel = !TextUtils.stringSet(value) || !value.equals("true");
		if (setLabel)
			getChecklistManager().addLabel(page, column.getLabel());
		else
			getChecklistManager().removeLabel(page, column.getLabel());
	}

	@Override
	public RenderMode getRenderMode() {
		return null;
	}

	@Override
	public Map makeContextMap() {
		Map map = super.makeContextMap();
		// Tells the checkbox template which method to call when the box changes.
		map.put("checkboxMethod", "changeLabel");
		return map;
	}

	@Override
	public String getTemplate(Column column) {
		return "templates/checkboxcell.vm";
	}

}
