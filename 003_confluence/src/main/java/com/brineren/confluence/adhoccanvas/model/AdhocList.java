/*
 * Models one ad hoc list as the JAXB root element "checklist": display settings, an optional sort
 * and an ordered list of columns. Because access is by field, JAXB reads and writes the fields
 * directly, so the getters and setters play no part in the XML. The columns list is polymorphic:
 * the XML element name of each entry picks its column subclass when reading, and the runtime class
 * picks the element name when writing. A list is built by the constructor and then filled in order
 * through addColumn.
 */
package com.brineren.confluence.adhoccanvas.model;

import com.brineren.confluence.adhoccanvas.model.types.InputColumn;
import com.brineren.confluence.adhoccanvas.model.types.LabelColumn;
import com.brineren.confluence.adhoccanvas.model.types.MetadataColumn;
import com.brineren.confluence.adhoccanvas.model.types.PageColumn;
import com.brineren.confluence.adhoccanvas.model.types.SelectLabelColumn;
import com.brineren.confluence.adhoccanvas.model.types.SelectValueColumn;
import com.brineren.confluence.adhoccanvas.model.types.WikiColumn;
import com.brineren.confluence.adhoccanvas.model.types.WikiInputColumn;
import com.brineren.confluence.adhoclists.model.SortType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="checklist")
@XmlAccessorType(XmlAccessType.FIELD)
public class AdhocList 
{
	private String name;
	private String description;
	/**
	 * Marked transient, so field-based JAXB binding skips it: the id is never written to the XML
	 * nor restored from it, and must be set with setId after unmarshalling.
	 */
	private transient String id;
	private String style;
	/**
	 * Both flags start false, so a list that leaves them out of its XML keeps them false.
	 */
	private boolean leftJustified = false;
	private boolean useLucene = false;
	/**
	 * Kept as text; nothing here parses or range-checks it.
	 */
	private String maxRows;
	private String templateName;
	private SortType sortType;

	/**
	 * Each name here maps to one column subclass. An element named "select" becomes a
	 * SelectValueColumn, while "selectlabel" becomes a SelectLabelColumn. The entries keep their
	 * document order in the list.
	 */
	@XmlElements({
		@XmlElement(name="label", type=LabelColumn.class),
		@XmlElement(name="page", type=PageColumn.class),
		@XmlElement(name="selectlabel", type=SelectLabelColumn.class), 
		@XmlElement(name="select", type=SelectValueColumn.class), 
		@XmlElement(name="input", type=InputColumn.class),
		@XmlElement(name="wikiinput", type=WikiInputColumn.class),
		@XmlElement(name="wiki", type=WikiColumn.class),
		@XmlElement(name="metadata", type=MetadataColumn.class)
		
	})
	private List<AdhocColumn> columns; 
	
	public AdhocList(String name)		{
		this.name=name;
		// Starting with an empty list lets addColumn work right after construction.
		columns = new ArrayList<AdhocColumn>();
	}
	/**
	 * Appends at the end with no duplicate check. If setColumns(null) was called before, this
	 * throws a NullPointerException.
	 */
	public void addColumn(AdhocColumn c)		{
		this.columns.add(c);
	}
	
	
	//Getters and setters.
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}	
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public boolean isLeftJustified() {
		return leftJustified;
	}
	public void setLeftJustified(boolean leftJustified) {
		this.leftJustified = leftJustified;
	}
	public boolean isUseLucene() {
		return useLucene;
	}
	public void setUseLucene(boolean useLucene) {
		this.useLucene = useLucene;
	}
	public String getMaxRows() {
		return maxRows;
	}
	public void setMaxRows(String maxRows) {
		this.maxRows = maxRows;
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public SortType getSortType() {
		return sortType;
	}
	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}
	/**
	 * Stores the caller's list reference itself, so later changes the caller makes to that list
	 * show up here.
	 */
	public void setColumns(List<AdhocColumn> columns) {
		this.columns = columns;
	}
	/**
	 * Returns the live list, so adding to it has the same effect as addColumn.
	 */
	public List<AdhocColumn> getColumns() {
		return columns;
	}
}
