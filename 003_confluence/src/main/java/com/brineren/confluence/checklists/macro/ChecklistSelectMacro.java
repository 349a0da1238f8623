/*
 * Builds a select-type checklist column from the macro's parameters and its plain-text body.
 * parseColumnParameters marks the column as a select. It then fills the options either from the
 * members of the group named by usersgroup or from one option per body line. Last, it decides from
 * the finished option list whether the column shows as a checkbox. The column passed in is changed
 * in place, and every option is appended after the ones it already holds.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.adhoccanvas.macro.AdhocSelectColumnMacro;
import com.brineren.confluence.checklists.ChecklistManager;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;
import com.opensymphony.util.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AdhocCanvasColumn(AdhocSelectColumnMacro.class)
public class ChecklistSelectMacro extends AbstractColumnMacro
{
	private static final Logger log = LoggerFactory.getLogger(ChecklistSelectMacro.class);

	private static final String PARAM_USELABELS = "uselabels";
	private static final String PARAM_USERSGROUP = "usersgroup";

	private final ChecklistManager checklistManager;
	
	public ChecklistSelectMacro(ValueManager valueManager, PluginAccessor pluginAccessor, ChecklistManager checklistManager)
	{
		super(valueManager, pluginAccessor);
		this.checklistManager = checklistManager;
	}

	public boolean hasBody()
	{
		return true;
	}

	public RenderMode getBodyRenderMode()
	{
		return RenderMode.NO_RENDER;
	}

    public Macro.BodyType getBodyType()
    {
        return Macro.BodyType.PLAIN_TEXT;
    }

	/**
	 * Order matters here: useLabels and usersList are stored on the column first, because the
	 * checkbox decision at the end reads them back from the column.
	 */
	public void parseColumnParameters(Page page, Map parameters, String body, Column column) throws MacroException
	{
		column.setType(Column.TYPE_SELECT);
		column.setTypeName(ColumnType.SELECT.typeName);
		String useLabelsValue = getParameter(page, parameters, PARAM_USELABELS);
		String usersgroup = getParameter(page, parameters, PARAM_USERSGROUP);
		column.setUsersGroup(usersgroup);
		// must have option ids if using labels and these must be 'labelable' so no invalid characters
		boolean useLabels = useLabelsValue != null && useLabelsValue.equalsIgnoreCase("true");
		column.setUseLabels(useLabels);
		// Any non-empty usersgroup value turns the column into a user list, and then the body is
		// ignored entirely.
		column.setUsersList(TextUtils.stringSet(usersgroup));
		if (column.isUsersList())
		{
			addUsersList(column, usersgroup);
		}
		else
		{
			addOptions(column, body, useLabels);
		}
		// A checkbox is chosen only for a plain two-entry option list. Column starts with one
		// blank option, so a size of 2 means exactly one option came from the body. For example,
		// the body "done" gives the options "" and "done".
		column.setUseCheckbox(!column.isUseLabels() && !column.isUsersList() && !column.isStoreInRows() && column.getOptions().size() == 2);
	}

	private void addUsersList(Column column, String usersgroup) throws MacroException
	{
		try
		{
			// Any exception raised while fetching or walking the users is wrapped in a
			// MacroException, which carries the original cause.
			List users = this.checklistManager.getUsers(usersgroup);
			for (Iterator i = users.iterator(); i.hasNext();)
			{
				User user = (User) i.next();
				// Each user becomes one option: the full name is the label, and the login name
				// with a fixed prefix is the id.
				column.addOption(user.getFullName(), "\ud83d\udc64" + user.getName());
			}
		}
		catch (Exception e)
		{
			throw new MacroException(e);
		}
	}

	private void addOptions(Column column, String body, boolean uselabels) throws MacroException
	{
		if (TextUtils.stringSet(body))
		{
			// Splitting on both CR and LF accepts any line-ending style, and StringTokenizer skips
			// the empty lines that fall between separators.
			StringTokenizer options = new StringTokenizer(body, "\r\n");		

			while (options.hasMoreTokens())
			{
				String optionline = options.nextToken().trim();

				if (optionline.length() > 0)
				{
					// A line of the form id|label splits at the first bar. The test ix > 0 rules
					// out a leading bar, so "|x" is kept whole as both id and label. For example,
					// "Done|Finished" gives id "done" and label "Finished", because ids are
					// lowercased but labels keep their case.
					int ix = optionline.indexOf("|");
					String id, option;
					if (ix > 0)
					{
						id = optionline.substring(0, ix).toLowerCase();
						option = optionline.substring(ix + 1);
					}
					else
					{
						id = optionline.toLowerCase();
						option = optionline;
					}

					if (uselabels)
					{
						// When options are used to label pages, each id must parse as a label for
						// the current user. A null parse result aborts the whole column with an
						// error that lists the invalid characters.
						if (LabelParser.parse(id, AuthenticatedUserThreadLocal.get()) == null)
						{
							throw new MacroException("Options to be used to label pages must have ids that do not include " + LabelParser.getInvalidCharactersAsString() + " in column " + column.getHeading());
						}
					}
					column.addOption(option, id);
				}
			}
		}
	}
}
