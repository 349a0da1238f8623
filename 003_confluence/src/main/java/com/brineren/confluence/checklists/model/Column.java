/*
 * Describes one checklist column: its heading, display settings, type code and, for select
 * columns, its option list. The type code indexes two parallel static tables. One holds the type
 * keywords used by parseType, and the other holds the shared cell handlers returned by
 * getCellHandler, so both must follow the order of the TYPE_ constants. Column macros fill in the
 * object through setters after construction. The heading sets the column id and, except for label
 * columns, the storage key built by getKey.
 */
package com.brineren.confluence.checklists.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.checklists.CellHandler;
import com.brineren.confluence.checklists.ExcerptCellHandler;
import com.brineren.confluence.checklists.IncludeCellHandler;
import com.brineren.confluence.checklists.InputCellHandler;
import com.brineren.confluence.checklists.LabelCellHandler;
import com.brineren.confluence.checklists.PageRefCellHandler;
import com.brineren.confluence.checklists.SelectCellHandler;
import com.brineren.confluence.checklists.WikiCellHandler;
import com.brineren.confluence.checklists.WikiInputCellHandler;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/** 
 * Represents a specific checklist column
 */
public class Column
{
	public static final int TYPE_NONE = 0;
	public static final int TYPE_LABEL = 1;
	public static final int TYPE_INPUT = 2;
	public static final int TYPE_EXCERPT = 3;
	public static final int TYPE_INCLUDE = 4;
	public static final int TYPE_WIKI = 5;
	public static final int TYPE_WIKIINPUT = 6;
	public static final int TYPE_SELECT = 7;
	public static final int TYPE_PAGEREF = 8;

	/**
	 * The keywords sit at the index of their TYPE_ constant, so slot 0 is empty for TYPE_NONE.
	 */
	private static String[] TYPES = {"", "label", "text", "excerpt", "include", "wiki", "wikiinput", "select", "pageref"};
	/**
	 * One handler instance is shared by every column of its type. Slot 0 is null, so
	 * getCellHandler returns null for TYPE_NONE.
	 */
	private static CellHandler[] CELL_HANDLERS = {null, new LabelCellHandler(), new InputCellHandler(), new ExcerptCellHandler(), 
		new IncludeCellHandler(), new WikiCellHandler(), new WikiInputCellHandler(), new SelectCellHandler(), new PageRefCellHandler()};

	/**
	 * This is static and is set through setLabelManager, which must happen before any call to
	 * setLabel.
	 */
	private static LabelManager labelManager;

	private String heading;
	private int type;
	private String typeName;
	private Label label;
	private int cols;
	private int rows;
	private String id;
	private String width;
	private boolean readOnly;
	private boolean useLabels;
	private boolean usersList;
	private boolean useCheckbox;
	private boolean storeInRows;
	private boolean editLink;
	private String body;
	private List options;
	private String optionIds;
	private char tableSortType;
	private String usersGroup;
	private String stylesheetClass;

	/**
	 * Every column starts with one blank option whose label and id are both empty. getOptions
	 * therefore never returns an empty list, and options added later follow the blank one. The
	 * heading must be non-null, because setHeading hashes it.
	 */
	public Column(String heading, String width, String stylesheetClass, char tableSortType, boolean readOnly, boolean storeInRows)
	{
		this.readOnly = readOnly;
		setHeading(heading);
		this.width = width;
		this.options = new ArrayList();
		this.options.add(new SelectOption("", ""));
		this.tableSortType = tableSortType;
		this.storeInRows = storeInRows;
		this.stylesheetClass = stylesheetClass;
	}

	public Column(String heading, int type, String width, String stylesheetClass, char tableSortType, boolean readOnly, boolean storeInRows)
	{
		this(heading, width, stylesheetClass, tableSortType, readOnly, storeInRows);
		this.type = type;
	}

	public static int parseType(String strType)
	{
		if (!TextUtils.stringSet(strType))
		{
			return TYPE_NONE;
		}
		// The loop starts at 1, so the empty keyword can never match. An unknown keyword maps to
		// TYPE_NONE, just like an empty one. For example, "select" gives 7.
		for (int i = 1; i < TYPES.length; i++)
		{
			if (strType.equals(TYPES[i]))
			{
				return i;
			}
		}
		return TYPE_NONE;
	}

	public boolean isStoreInRows()
	{
		return storeInRows;
	}

	public String getStylesheetClass()
	{
		return stylesheetClass;
	}

	public boolean isLabel()
	{
		return type == TYPE_LABEL;
	}

	public boolean isInput()
	{
		return type == TYPE_INPUT;
	}

	public boolean isExcerpt()
	{
		return type == TYPE_EXCERPT;
	}

	public boolean isWiki()
	{
		return type == TYPE_WIKI;
	}

	public boolean isWikiInput()
	{
		return type == TYPE_WIKIINPUT;
	}

	public boolean isEditLink()
	{
		return editLink;
	}

	public void setEditLink(boolean editLink)
	{
		this.editLink = editLink;
	}

	public boolean isUseCheckbox()
	{
		return useCheckbox;
	}

	public void setUseCheckbox(boolean useCheckbox)
	{
		this.useCheckbox = useCheckbox;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public boolean isInclude()
	{
		return type == TYPE_INCLUDE;
	}

	public char getTableSortType()
	{
		return tableSortType;
	}

	public void setTableSortType(char tableSortType)
	{
		this.tableSortType = tableSortType;
	}

	public CellHandler getCellHandler()
	{
		// Looks up the handler by type code, so a type outside 0 to 8 throws
		// ArrayIndexOutOfBoundsException.
		return CELL_HANDLERS[type];
	}

	public void setLabel(String labelName)
	{
		// Reuses an existing label with this name, or creates one if there is none.
		label = labelManager.getLabel(labelName);
		if (label == null)
		{
			label = labelManager.createLabel(new Label(labelName));
		}
	}

	public void setHeading(String heading)
	{
		this.heading = heading;
		// The id is the absolute hash of the heading, so changing the heading also changes the id.
		id = Integer.toString(Math.abs(heading.hashCode()));
	}

	public void setCols(int cols)
	{
		this.cols = cols;
	}

	public void setRows(int rows)
	{
		this.rows = rows;
	}

	public String getHeading()
	{
		return heading;
	}

	public int getType()
	{
		return type;
	}

	public Label getLabel()
	{
		return label;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Label columns are keyed by their Label object, and all other columns by their heading text.
	 */
	public Object getKey()
	{
		if (isLabel())
		{
			return label;
		}
		else
		{
			return heading;
		}
	}

	/**
	 * Builds the storage key for one page's cell. With storeInRows, the key is the column key
	 * alone. Otherwise the page's space key and title are added, so heading "Status" on page
	 * "Plan" in space DEV gives "Status.DEV:Plan".
	 */
	public String getKey(Page row)
	{
		if (storeInRows)
		{
			return getKey().toString();
		}
		else
		{
			return getKey().toString() + "." + row.getSpaceKey() + ":" + row.getTitle();
		}
	}

	/**
	 * Works like getKey(Page) but leaves out the space key, so the same example gives
	 * "Status.Plan".
	 */
	public String getKey_v1_2(Page row)
	{
		if (storeInRows)
		{
			return getKey().toString();
		}
		else
		{
			return getKey().toString() + "." + row.getTitle();
		}
	}

	public int getCols()
	{
		return cols;
	}

	public int getRows()
	{
		return rows;
	}

	public String getWidth()
	{
		return width;
	}

	public String getBody()
	{
		return body;
	}

	public List getOptions()
	{
		return options;
	}

	/**
	 * A non-empty id string also turns label use on, and a null or empty one turns it off.
	 */
	public void setOptionIds(String optionIds)
	{
		this.optionIds = optionIds;
		this.useLabels = TextUtils.stringSet(this.optionIds);
	}

	/**
	 * The result is worked out on the first call and cached. Later addOption calls or flag changes
	 * do not reset the cache, so call this only once the options and flags are final. Non-empty
	 * ids are joined with '|', which skips the initial blank option: the options "", a, b give
	 * "a|b".
	 */
	public String getOptionIds()
	{
		if (optionIds == null)
		{
			// With neither labels nor a checkbox, no ids are needed, so the cached value is the
			// empty string.
			if (!useLabels && !useCheckbox)
			{
				optionIds = "";
			}
			else
			{
				StringBuffer ops = new StringBuffer();
				for (Iterator i = options.iterator(); i.hasNext();)
				{
					SelectOption option = (SelectOption) i.next();
					if (TextUtils.stringSet(option.getId()))
					{
						ops.append(option.getId());
						if (i.hasNext())
						{
							ops.append('|');
						}
					}
				}
				optionIds = ops.toString();
			}
		}
		return optionIds;
	}

	public void addOption(String option, String id)
	{
		options.add(new SelectOption(option, id));
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean hasBody()
	{
		// A null or empty body counts as having no body.
		return TextUtils.stringSet(body);
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String toString()
	{
		// Reflection lists every field, which includes the option list and the label.
		return ToStringBuilder.reflectionToString(this);
	}

	public static void setLabelManager(LabelManager labelManager)
	{
		Column.labelManager = labelManager;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public boolean isUseLabels()
	{
		return useLabels;
	}

	public void setUseLabels(boolean useLabels)
	{
		this.useLabels = useLabels;
	}

	public boolean isUsersList()
	{
		return usersList;
	}

	public void setUsersList(boolean usersList)
	{
		this.usersList = usersList;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

	public String getUsersGroup()
	{
		return usersGroup;
	}

	public void setUsersGroup(String usersGroup)
	{
		this.usersGroup = usersGroup;
	}
}
