/*
 * Selectable column bound to the XML element "select"; it differs from SelectLabelColumn only in
 * that element name.
 */
package com.brineren.confluence.adhoccanvas.model.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="select")
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectValueColumn  extends SelectableColumn{
	
	
	public SelectValueColumn(String valuePrefix) {
		super(valuePrefix);		
	}
}
