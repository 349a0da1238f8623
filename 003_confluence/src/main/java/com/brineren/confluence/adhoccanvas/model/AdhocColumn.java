package com.brineren.confluence.adhoccanvas.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Base of the canvas list columns. The fields are written as JSON (JAXB field access) into the
 * body of the canvas plug-in's adhoclist macro, whose column classes carry the same field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AdhocColumn
{
	private String header;
	private String width;
	private String style;
	private boolean readOnly;

	public AdhocColumn(String header)
	{
		this.header = header;
	}

	public String getHeader()
	{
		return header;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public void setStyle(String style)
	{
		this.style = style;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
}
