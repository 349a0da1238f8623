/*
 * Fluent helper that sets values on a supplied Column and returns that same Column from build;
 * null width, header or style arguments are skipped, so the column's existing values stay.
 */
package com.brineren.confluence.adhoclists.lists;

import com.brineren.confluence.adhoclists.lists.model.Column;

public class ColumnBuilder {
	
	Column column;
	
	public ColumnBuilder(Column column) {
		this.column = column;
	}

	public ColumnBuilder setWidth(String width) {
		if (width != null)
			column.setWidth(width);
		return this;
	}

	public ColumnBuilder setHeader(String header) {
		if (header != null)
			column.setHeader(header);
		return this;
	}

	public ColumnBuilder setStylesheetClass(String stylesheetClass) {
		if (stylesheetClass != null)
			column.setStyle(stylesheetClass);
		return this;
	}

	public ColumnBuilder setTableSortType(char tableSortType) {
		return this;
	}

	/**
	 * Applied unconditionally, since a boolean has no null case.
	 */
	public ColumnBuilder setReadOnly(boolean readOnly) {
		column.setReadOnly(readOnly );
		return this;
	}

	public Column build() {
		return column;
	}

}
