package com.brineren.confluence.checklists.model;

/**
 * One choice of a select column: the text shown to the user and the id that is stored (or used as
 * the label name when the column sets labels).
 */
public class SelectOption
{
	private final String text;
	private final String id;

	public SelectOption(String text, String id)
	{
		this.text = text;
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	public String getId()
	{
		return id;
	}
}
