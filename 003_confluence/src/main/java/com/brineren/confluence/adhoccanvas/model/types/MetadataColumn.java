package com.brineren.confluence.adhoccanvas.model.types;

import com.brineren.confluence.adhoccanvas.model.AdhocColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Shows the metadata value of the given name of the row page.
 */
@XmlRootElement(name="metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetadataColumn extends AdhocColumn {

	private String valueName;

	public MetadataColumn(String header, String valueName) {
		super(header);
		this.valueName = valueName;
	}
}
