/*
 * Describes a column that shows an input field of a given width. Its value name starts out equal
 * to the header, and setValueName can replace it independently.
 */
package com.brineren.confluence.adhoccanvas.model.types;

import com.brineren.confluence.adhoccanvas.model.AdhocColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="input")
@XmlAccessorType(XmlAccessType.FIELD)
public class InputColumn extends AdhocColumn {
	
	private String valueName;
	private int inputWidth;
		
	public InputColumn(String header,int inputWidth) {
		super(header);
		// Defaults the value name to the header text, so a column built with header "Owner" stores
		// under "Owner" until setValueName changes it.
		this.valueName = header;	
		this.inputWidth=inputWidth;
	}
	public void setValueName(String valueName)	{
		this.valueName=valueName;
	}
	public String getValueName()	{
		return valueName;
	}
	public int getInputWidth() {
		return inputWidth;
	}
	public void setInputWidth(int inputWidth) {
		this.inputWidth = inputWidth;
	}
	
	
	
}
