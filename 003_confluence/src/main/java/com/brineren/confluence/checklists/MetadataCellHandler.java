/*
 * Keeps a column's value as page metadata through the checklist manager, either on each row page
 * or on the checklist's own page, as the column decides.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.checklists.model.Column;

public abstract class MetadataCellHandler extends CellHandler {
	@Override
	public String getValue(SpaceContentEntityObject entity, Page page,
			Column column) {
		Page container;
		// When values are not stored in rows, entity must be a Page because it is cast; the key is
		// still derived by passing the row page to column.getKey.
		if (column.isStoreInRows()) { 
			container = page;
		} else {
			container = (Page) entity;
		}
		String value = getChecklistManager().getValue(container,
				column.getKey(page));
		return value;
	}

	@Override
	public void setValue(SpaceContentEntityObject entity, Page page,
			Column column, String value) {
		Page container;
		if (column.isStoreInRows()) { 
			container = page;
		} else {
			container = (Page) entity;
		}
		getChecklistManager().setValue(container, column.getKey(page), value);
	}
}
