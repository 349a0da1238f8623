package com.brineren.confluence.adhoccanvas.model.types;

import com.brineren.confluence.adhoccanvas.model.AdhocColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Check box that sets or removes one label on the row page.
 */
@XmlRootElement(name="label")
@XmlAccessorType(XmlAccessType.FIELD)
public class LabelColumn extends AdhocColumn {

	private String labelName;

	public LabelColumn(String header, String labelName) {
		super(header);
		this.labelName = labelName;
	}
}
