package com.brineren.confluence.adhoccanvas.model.types;

import com.brineren.confluence.adhoccanvas.model.AdhocColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Read-only column that shows something of the row page itself.
 */
@XmlRootElement(name="page")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageColumn extends AdhocColumn {

	/**
	 * Written by name; the canvas plug-in reads the same constant names.
	 */
	public enum Type {
		INCLUDE, EXCERPT, VIEWLINK, EDITLINK
	}

	private Type type;

	public PageColumn(String header, Type type) {
		super(header);
		this.type = type;
		setReadOnly(true);
	}
}
