/*
 * Selectable column bound to the XML element "selectlabel"; all its state and behaviour come from
 * SelectableColumn.
 */
package com.brineren.confluence.adhoccanvas.model.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="selectlabel")
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectLabelColumn  extends SelectableColumn{
	
	public SelectLabelColumn(String valuePrefix) {
		super(valuePrefix);		
	}
}
