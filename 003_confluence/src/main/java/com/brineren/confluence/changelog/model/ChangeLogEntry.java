package com.brineren.confluence.changelog.model;

import java.util.Date;

/**
 * One change of a named value (or of a label) on a page. Lists of entries are stored as XStream XML
 * in page metadata, so the class name and the field names are the storage format.
 */
public class ChangeLogEntry
{
	private String userId;
	private Date date;
	private String valueName;
	private String oldValue;
	private String newValue;
	private boolean label;

	public ChangeLogEntry(String userId, Date date, String valueName, String oldValue, String newValue, boolean label)
	{
		this.userId = userId;
		this.date = date;
		this.valueName = valueName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.label = label;
	}

	/**
	 * The name of the user who made the change.
	 */
	public String getUserId()
	{
		return userId;
	}

	public Date getDate()
	{
		return date;
	}

	public String getValueName()
	{
		return valueName;
	}

	public String getOldValue()
	{
		return oldValue;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public boolean isLabel()
	{
		return label;
	}
}
