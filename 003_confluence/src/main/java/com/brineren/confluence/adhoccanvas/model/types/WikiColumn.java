package com.brineren.confluence.adhoccanvas.model.types;

import com.brineren.confluence.adhoccanvas.model.AdhocColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Read-only column whose cells render the same wiki body in the context of each row page.
 */
@XmlRootElement(name="wiki")
@XmlAccessorType(XmlAccessType.FIELD)
public class WikiColumn extends AdhocColumn {

	private String body;

	public WikiColumn(String header, String body) {
		super(header);
		this.body = body;
		setReadOnly(true);
	}
}
