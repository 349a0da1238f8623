package com.brineren.confluence.adhoccanvas.model.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Multi-line wiki input; the value is stored under the header as value name.
 */
@XmlRootElement(name="wikiinput")
@XmlAccessorType(XmlAccessType.FIELD)
public class WikiInputColumn extends InputColumn {

	private int rows;

	public WikiInputColumn(String header, int inputWidth, int rows) {
		super(header, inputWidth);
		this.rows = rows;
	}
}
