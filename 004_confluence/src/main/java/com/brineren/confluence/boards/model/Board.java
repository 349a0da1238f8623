/*
 * Holds a board layout as a JAXB-bound tree of rows, columns and containers, read from and written
 * to XML through its fields, with rows, type and filter under their own element names. addRow and
 * Row.addColumn append new empty elements and return them for filling, while Column.add takes
 * ready containers. getMaxColumns, getAllKeys, clear and toMock each walk rows, then columns, then
 * containers. clear empties card content in place, and toMock copies only the layout into a
 * MockBoard. Equality and hashing look only at the name and the row tree.
 */
package com.brineren.confluence.boards.model;

import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.boards.rest.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "board")
@XmlAccessorType(XmlAccessType.FIELD)
public class Board implements Table {

	/**
	 * Both constructors start this as an empty list, but setRows can replace it with null; only
	 * getAllKeys, equals and hashCode check for null.
	 */
	@XmlElement(name = "row")
	private List<Row> rows;
	private String name;
	/**
	 * setType maps a string through Type.parse, so any unknown name becomes LABEL; the no-argument
	 * constructor leaves this null until it is set.
	 */
	@XmlElement(name = "type", required = true)
	private Type type;
	private String maxRows;
	private boolean matchHeight;
	private boolean matchRowHeight;
	private String description;
	private String templateName;
	/**
	 * The display flags from here down default to false, and none of them takes part in equals,
	 * hashCode or toString.
	 */
	private boolean leftJustified = false;
	private boolean boardNotifications = false;
	private boolean hideDescriptions = false;
	private boolean cardsOnlyBoard = false;
	private boolean pagesOnlyBoard = false;
	private boolean noWrapCards = false;
	private boolean hideClearOption = false;

	@XmlElement(name = "filter")
	private Filter filter;
	/**
	 * There is no setter, so callers change entries through the live map the getter returns; the
	 * map is left out of equals, hashCode and toString.
	 */
	private Map<String,UserInfo> userInfoList = new HashMap<String, UserInfo>();

    public Map<String, UserInfo> getUserInfoList() {
    	return userInfoList;
    }

	public Type getType() {
		return type;
	}

	public void setType(String type) {
		this.type = Type.parse(type);
	}

	/**
	 * Appends a new empty row at the end and returns it, so the caller adds columns to the very
	 * object the board holds.
	 */
	public Row addRow() {
		Row row = new Row();
		rows.add(row);
		return row;
	}

	public Board() {
		this.rows = new ArrayList<Row>();
	}

	public Board(String name, Type type) {
		this.name = name;
		this.type = type;
		this.rows = new ArrayList<Row>();
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public List<Row> getRows() {
		return rows;
	}

	@XmlTransient
	public int getMaxColumns() {
		int max = 0;
		for (Row row : rows) {
			if (row.columns.size() > max) {
				max = row.columns.size();
			}
		}
		return max;
	}

	@XmlTransient
	public Set<String> getAllKeys() {
		Set<String> keys = new HashSet<String>();

		if (rows != null) {
			for (Row row : rows) {
				for (Column column : row.columns) {
					for (Container container : column.containers) {
						if (container.getKey() != null) {
							if (!keys.contains(container.getKey())) {
								keys.add(container.getKey());
							}
						}
					}
				}
			}
		}
		return keys;
	}

	@XmlTransient
	public boolean isLabel() {
		// A null type gives false, as does PAGE or STATE.
		return type == Type.LABEL;
	}

    @Override
	public String getName() {
		return name;
	}
    
	public void setName(String name) {
		this.name = name;
	}

	public boolean isMatchHeight() {
		return matchHeight;
	}

	public void setMatchHeight(boolean matchHeight) {
		this.matchHeight = matchHeight;
	}

    @Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void clear() {
		for (Row row : rows) {
			for (Column column : row.getColumns()) {
				for (Container container : column.containers) {
					container.setCards(null);
				}
			}
		}
	}

	@Override
	public MockBoard toMock() {
		MockBoard mock = new MockBoard(name, description);
		for (Row row : rows) {
			MockBoard.Row mockRow = new MockBoard.Row();
			for (Column column : row.getColumns()) {
				MockBoard.Column mockColumn = new MockBoard.Column();
				for (Container container : column.getContainers()) {
					mockColumn.add(new MockBoard.Container(container
							.getCompositeStyle(), container.getCaption()));
				}
				mockRow.add(mockColumn);
			}
			mock.getRows().add(mockRow);
		}
		return mock;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Board board = (Board) o;

		if (name != null ? !name.equals(board.name) : board.name != null) {
			return false;
		}
		if (rows != null ? !rows.equals(board.rows) : board.rows != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so boards that compare equal hash alike, e.g. a null
		// name with null rows gives 0.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (rows != null ? rows.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Board [rows=" + rows + ", name=" + name + ", type=" + type
				+ ", matchHeight=" + matchHeight + "]";
	}

	/**
	 * One band of side-by-side columns; header and footer take no part in equals or hashCode.
	 */
	@XmlRootElement(name = "row")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Row {

		@SuppressWarnings("unused")
		private String header;
		@SuppressWarnings("unused")
		private String footer;
		@XmlElement(name = "column")
		private List<Column> columns = new ArrayList<Column>();

		public Column addColumn() {
			Column column = new Column();
			columns.add(column);
			return column;
		}

		public List<Column> getColumns() {
			return columns;
		}

		@XmlTransient
		public int getColumnWidth() {
			// Integer percentage each column gets, e.g. 3 columns give 100 / 3 = 33, leaving 1
			// percent unused; the row needs at least one column, since an empty list divides by
			// zero.
			return 100 / columns.size();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			Row row = (Row) o;

			if (columns != null ? !columns.equals(row.columns)
					: row.columns != null) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return columns != null ? columns.hashCode() : 0;
		}

		public String getFooter() {
			return footer;
		}

		public void setFooter(String footer) {
			this.footer = footer;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		@Override
		public String toString() {
			return "Row [header=" + header + ", footer=" + footer
					+ ", columns=" + columns + "]";
		}
	}

	@XmlRootElement(name = "column")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Column {

		private String header;
		private String footer;
		@XmlElement(name = "container")
		private List<Container> containers = new ArrayList<Container>();

		public void add(Container container) {
			containers.add(container);
		}

		public List<Container> getContainers() {
			return containers;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			Column column = (Column) o;

			if (containers != null ? !containers.equals(column.containers)
					: column.containers != null) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return containers != null ? containers.hashCode() : 0;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public String getFooter() {
			return footer;
		}

		public void setFooter(String footer) {
			this.footer = footer;
		}
	}

	@XmlType(name = "type")
	@XmlEnum(String.class)
	public enum Type {
		LABEL, PAGE, STATE;

		/**
		 * Matches names ignoring case, e.g. "page" gives PAGE, while null or any unmatched string
		 * gives LABEL, so the result is never null.
		 */
		public static Type parse(String type) {
			for (Type daType : Type.values()) {
				if (daType.toString().equalsIgnoreCase(type)) {
					return daType;
				}
			}
			return LABEL;
		}
	}

    public boolean isLeftJustified() {
		return leftJustified;
	}

	public void setLeftJustified(boolean leftJustified) {
		this.leftJustified = leftJustified;
	}

    @Override
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public boolean isBoardNotifications() {
		return boardNotifications;
	}

	public void setBoardNotifications(boolean boardNotifications) {
		this.boardNotifications = boardNotifications;
	}

	public boolean isHideDescriptions() {
		return hideDescriptions;
	}

	public void setHideDescriptions(boolean hideDescriptions) {
		this.hideDescriptions = hideDescriptions;
	}

	public boolean isCardsOnlyBoard() {
		return cardsOnlyBoard;
	}

	public void setCardsOnlyBoard(boolean cardsOnlyBoard) {
		this.cardsOnlyBoard = cardsOnlyBoard;
	}

	public boolean isPagesOnlyBoard() {
		return pagesOnlyBoard;
	}

	public void setPagesOnlyBoard(boolean pagesOnlyBoard) {
		this.pagesOnlyBoard = pagesOnlyBoard;
	}

	public boolean isNoWrapCards() {
		return noWrapCards;
	}

	public void setNoWrapCards(boolean noWrapCards) {
		this.noWrapCards = noWrapCards;
	}

	/**
	 * Stored and returned as a string; this class does not parse it.
	 */
	public String getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(String maxRows) {
		this.maxRows = maxRows;
	}

	public boolean isHideClearOption() {
		return hideClearOption;
	}

	public void setHideClearOption(boolean hideClearOption) {
		this.hideClearOption = hideClearOption;
	}

    public boolean isMatchRowHeight() {
        return matchRowHeight;
    }

    public void setMatchRowHeight(boolean matchRowHeight) {
        this.matchRowHeight = matchRowHeight;
    }

    /**
     * Bound under the filter element; not part of equals, hashCode or toString.
     */
    public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}
}
