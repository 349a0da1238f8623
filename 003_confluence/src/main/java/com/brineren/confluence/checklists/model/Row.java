/*
 * Holds one page's line in a checklist: the page, its page-level sort keys, and the data for each
 * column's cell. The cell id, raw value, sort value and rendered value are kept in four maps under
 * the same column key. setValues writes all four together, and the getters read them back one at a
 * time.
 */
package com.brineren.confluence.checklists.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;

import java.util.HashMap;
import java.util.Map;

public class Row
{
	private Page page;
	private String renderedPageLink;
	private Map values;
	private Map sortValues;
	private Map renderedValues;
	private Map cellIds;
	private boolean readOnly;
	private String pageSortValue;
	private long pageDateSortValue;
	private String id, genericId;

	/**
	 * The id joins the checklist id and the page id with underscores and ends with one, so
	 * checklist "tasks" and page 42 give "tasks_42_". genericId is the page id alone.
	 */
	public Row(Page page, String checklistId)
	{
		values = new HashMap();
		sortValues = new HashMap();
		renderedValues = new HashMap();
		cellIds = new HashMap();
		this.page = page;
		this.readOnly = false;
		this.id = new StringBuffer(checklistId).append('_').append(page.getIdAsString()).append('_').toString();
		this.genericId = new StringBuffer(page.getIdAsString()).toString();
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage(Page page)
	{
		this.page = page;
	}

	public boolean isLabelSet(Label label)
	{
		// The page is asked each time, so nothing is cached on the row.
		return this.page.getLabels().contains(label);
	}

	/**
	 * The getters must pass a key equal to this columnKey. For a key that was never set, each
	 * getter returns null.
	 */
	public void setValues(Object columnKey, String cellId, String value, String sortValue, String renderedValue)
	{
		cellIds.put(columnKey, cellId);
		values.put(columnKey, value);
		sortValues.put(columnKey, sortValue);
		renderedValues.put(columnKey, renderedValue);
	}

	public long getPageDateSortValue()
	{
		return pageDateSortValue;
	}

	public void setPageDateSortValue(long pageDateSortValue)
	{
		this.pageDateSortValue = pageDateSortValue;
	}

	public String getPageSortValue()
	{
		return pageSortValue;
	}

	public void setPageSortValue(String pageSortValue)
	{
		this.pageSortValue = pageSortValue;
	}

	public String getId()
	{
		return this.id;
	}

	public String getGenericId()
	{
		return this.genericId;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public String getCellId(Object columnKey)
	{
		return (String) cellIds.get(columnKey);
	}

	public String getValue(Object columnKey)
	{
		return (String) values.get(columnKey);
	}

	public String getSortValue(Object columnKey)
	{
		return (String) sortValues.get(columnKey);
	}

	public String getRenderedValue(Object columnKey)
	{
		return (String) renderedValues.get(columnKey);
	}

	public void setRenderedPageLink(String renderedPageLink)
	{
		this.renderedPageLink = renderedPageLink;
	}

	public String getRenderedPageLink()
	{
		return this.renderedPageLink;
	}
}
