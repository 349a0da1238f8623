/*
 * Keeps a copy of just a board's shape, as Board.toMock builds it, bound to XML as a mockboard
 * with name, description and nested rows. A row is itself a list of columns and a column a list of
 * containers, each holding only a style and caption. clear does nothing, and toMock and
 * getTemplateName return null.
 */
package com.brineren.confluence.boards.model;

import com.brineren.confluence.adhoclists.model.Table;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "mockboard")
@XmlAccessorType(XmlAccessType.FIELD)
public class MockBoard implements Table {

	private String name;
	private String description;

	private List<Row> rows;

	public MockBoard(String name, String description) {
		this.name = name;
		this.description = description;
		this.rows = new ArrayList<Row>();
	}

	/**
	 * Leaves rows null, so getRows returns null on an instance made this way until rows are bound.
	 */
	public MockBoard() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public List<Row> getRows() {
		return rows;
	}

	@Override
	@XmlTransient
	public String getTemplateName() {
		return null;
	}

	@Override
	public void clear() {
		// do absolutely nothing
	}

	@Override
	public Table toMock() {
		return null;
	}

	@XmlRootElement(name = "row")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Row extends ArrayList<Column> {
	}

	@XmlRootElement(name = "column")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Column extends ArrayList<Container> {
	}

	@XmlRootElement(name = "container")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Container {

		private String style;
		private String caption;

		public Container(String style, String caption) {
			this.style = style;
			this.caption = caption;
		}

		public Container() {
		}

		public String getStyle() {
			return style;
		}

		public String getCaption() {
			return caption;
		}

		/**
		 * Hashes only the caption, so containers differing only in style hash alike.
		 */
		@Override
		public int hashCode() {
			return caption != null ? caption.hashCode() : 0;
		}
	}

	@Override
	public int hashCode() {
		// Combines the name and the nested list hashes, leaving out description, so mocks of the
		// same named layout hash alike.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (rows != null ? rows.hashCode() : 0);
		return result;
	}
}
