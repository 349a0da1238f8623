/*
 * Holds one checklist: its columns, the pages it covers, and one Row per page, sorted once when
 * the checklist is built. The constructor derives the id from the name and creates a row for each
 * page. Each row gets a sort key chosen by the sort parameter. The rows are then sorted by string
 * for a name sort, or by timestamp otherwise. The row list starts out synchronized, but setRows
 * can replace it with any list.
 */
package com.brineren.confluence.checklists.model;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.checklists.ChecklistManager;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Common checklist values and methods
 */
public class Checklist
{
	public static final int MAX_SORT_VALUE_LENGTH = 20;
	public static final String SORT_NAME = "name";
	public static final String SORT_CREATED = "created";
	public static final String SORT_MODIFIED = "modified";
	public static final String[] SORT_TYPES = {SORT_NAME, SORT_CREATED, SORT_MODIFIED};

	private static final String DEFAULT_STYLESHEET_CLASS = "grid";

	private List<Row> rows;
	private SpaceContentEntityObject entity;
	private String name;
	private List<Page> pages;
	private List<Column> columns;
	private String id;
	private char sortType;
	private String stylesheetClass;

	/**
	 * sortKey and pages must be non-null, because the constructor uses both right away.
	 */
	public Checklist(SpaceContentEntityObject entity, String name, String sortKey, String stylesheetClass, List pages, List columns)
	{
		this.entity = entity;
		// setName also computes id. It has to run before the loop, because each Row builds its own
		// id from the checklist id.
		setName(name);
		this.pages = pages;
		this.columns = columns;
		rows = Collections.synchronizedList(new ArrayList());
		this.sortType = sortKey.equals(SORT_NAME) ? 'S' : 'F';
		if (TextUtils.stringSet(stylesheetClass))
		{
			this.stylesheetClass = stylesheetClass;
		}
		else
		{
			this.stylesheetClass = DEFAULT_STYLESHEET_CLASS;
		}

		for (Iterator i = pages.iterator(); i.hasNext();)
		{
			Page child = (Page) i.next();
			Row row = new Row(child, id);
			if (sortKey.equals(SORT_MODIFIED))
			{
				// For date sorts, the millisecond timestamp is stored twice: as a long for the
				// comparator and as a string for the generic sort key.
				long date = child.getLastModificationDate().getTime();
				row.setPageDateSortValue(date);
				row.setPageSortValue(Long.toString(date));
			}
			else if (sortKey.equals(SORT_CREATED))
			{
				long date = child.getCreationDate().getTime();
				row.setPageDateSortValue(date);
				row.setPageSortValue(Long.toString(date));
			}
			else
			{
				// For a name sort, the key is the normalised title from makeSortValue.
				row.setPageSortValue(makeSortValue(child.getTitle()));
			}
			rows.add(row);
		}

		// pre-sort rows
		Collections.sort(rows, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Row r1 = (Row) o1;
				Row r2 = (Row) o2;

				// Type S compares the string keys, so "ALPHA" sorts before "BETA". Type F compares
				// the timestamps in ascending order, so older pages come first.
				if (sortType == 'S')
				{
					return r1.getPageSortValue().compareTo(r2.getPageSortValue());
				}
				else
				{
					return Long.compare(r1.getPageDateSortValue(), r2.getPageDateSortValue());
				}
			}
		});
	}

	/**
	 * Keeps only letters, digits, dots and hyphens, upper-cased, and stops after 20 kept
	 * characters. For example, "Q3 plan: v1.2" becomes "Q3PLANV1.2". A null or empty value gives
	 * ten zeros.
	 */
	public static String makeSortValue(String value)
	{
		if (!TextUtils.stringSet(value))
		{
			return "0000000000";
		}

		char[] chars = value.toCharArray();
		int size = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; size < MAX_SORT_VALUE_LENGTH && i < chars.length; i++)
		{
			char ch = chars[i];
			if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '-')
			{
				sb.append(Character.toUpperCase(ch));
				size++;
			}
		}
		return sb.toString();
	}

	public String getStylesheetClass()
	{
		return stylesheetClass;
	}

	public List<Row> getRows()
	{
		return rows;
	}

	public void setRows(List<Row> rows)
	{
		this.rows = rows;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		this.id = ChecklistManager.makeId(name);
	}

	public String getId()
	{
		return id;
	}

	public List<Column> getColumns()
	{
		return columns;
	}

	/**
	 * Returns each distinct type name once. Columns of the same type collapse into one entry, and
	 * a column whose type name was never set adds null.
	 */
	public Set<String> getUniqueColumnTypes()
	{
		Set<String> columnNames = new HashSet<String>();
		for (Column column : columns)
		{
			columnNames.add(column.getTypeName());
		}
		return columnNames;
	}

	public char getSortType()
	{
		return this.sortType;
	}

	public List<Page> getPages()
	{
		return pages;
	}

	public String getEntityId()
	{
		return entity.getIdAsString();
	}

	public SpaceContentEntityObject getEntity()
	{
		return entity;
	}
}
