/*
 * Renders the revision history of checklist values for one page as a Confluence macro that takes
 * no body. The editor entry point passes the page context to the wiki-render execute. That method
 * validates the parameters and resolves the target page, then fetches entries from
 * ChangeLogManager. It renders templates/changehistory.vm with those entries, a date formatter for
 * the viewing user and the chosen format, and passes the result through the sub-renderer. Which
 * value names to include comes from the positional parameters, through parseValueNames.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.brineren.confluence.changelog.ChangeLogManager;
import com.brineren.confluence.checklists.ChecklistManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.util.StringUtils;

/**
 * Checklist Revision History macro, for rendering the change history of values
 * for single checklists.
 * 
 */

public class ChecklistLogMacro extends BaseMacro implements Macro {
	private static final String PARAM_PAGE = "page";

	private static final String PARAM_MAXENTRIES = "maxentries";

	private static final String PARAM_MAXENTRIESPERNAME = "maxentriespername";
	
	private static final String PARAM_MOSTRECENTFIRST = "mostrecentfirst";

	private static final String PARAM_FORMAT = "format";

	/**
	 * Must stay in ascending alphabetical order, because execute checks membership with
	 * Arrays.binarySearch, which only finds entries reliably in a sorted array. Appending a new
	 * name such as "brief" at the end could make a valid "brief" fail the check.
	 */
	public static final String[] FORMATS = new String[] { "date",
			"dateanduser", "detailed", "newvalue", "oldvalue", "simple",
			"user", "useranddate" };

	private final ChecklistManager checklistManager;

	private final ChangeLogManager changeLogManager;

	private final SubRenderer subRenderer;

	private final UserAccessor userAccessor;

	private final FormatSettingsManager formatSettingsManager;

	private final LocaleManager localeManager;

	public ChecklistLogMacro(ChecklistManager checklistManager,
			ChangeLogManager changeLogManager, SubRenderer subRenderer,
			UserAccessor userAccessor,
			FormatSettingsManager formatSettingsManager,
			LocaleManager localeManager) {
		this.checklistManager = checklistManager;
		this.changeLogManager = changeLogManager;
		this.subRenderer = subRenderer;
		this.userAccessor = userAccessor;
		this.formatSettingsManager = formatSettingsManager;
		this.localeManager = localeManager;
	}

	public boolean hasBody() {
		return false;
	}

	public String execute(Map<String, String> parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		try {
			// Editor-format calls reuse the wiki-render path with the page context. Only the
			// message of a MacroException is carried into the MacroExecutionException.
			return execute(parameters, body, context.getPageContext());
		} catch (MacroException e) {
			throw new MacroExecutionException( e.getMessage());
		}
	}

	public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		String pageTitle = (String) parameters.get(PARAM_PAGE);
		String strmaxentries = (String) parameters.get(PARAM_MAXENTRIES);
		String strmaxentriespername = (String) parameters.get(PARAM_MAXENTRIESPERNAME);
		String strmostrencentfirst = (String) parameters.get(PARAM_MOSTRECENTFIRST);
		String format = (String) parameters.get(PARAM_FORMAT);

		// The render context must be a PageContext whose entity is a Page. By default the history
		// shown is for the page holding the macro.
		Page page = (Page) ((PageContext) renderContext).getEntity();
		if (TextUtils.stringSet(pageTitle)) {
			// A page parameter is looked up by title within the current page's space only, so a
			// page in another space is reported as missing.
			page = checklistManager.getPageByTitleAndSpace(page.getSpaceKey(),
					pageTitle);
			if (page == null) {
				throw new MacroException("page " + pageTitle
						+ " does not exist");
			}
		}
		// Stays 0 when the parameter is absent. Any parsed integer, including a negative one, is
		// passed to getChangeLog unchanged, and the same holds for maxEntriesPerName.
		int maxEntries = 0;
		if (TextUtils.stringSet(strmaxentries)) {
			try {
				maxEntries = Integer.parseInt(strmaxentries);
			} catch (NumberFormatException e) {
				throw new MacroException(" invalid value for maxentries");
			}
		}
		int maxEntriesPerName = 0;
		if (TextUtils.stringSet(strmaxentriespername)) {
			try {
				maxEntriesPerName = Integer.parseInt(strmaxentriespername);
			} catch (NumberFormatException e) {
				throw new MacroException(" invalid value for maxentriespername");
			}
		}
		// An unset format skips the check and reaches the template as null.
		if (TextUtils.stringSet(format)
				&& Arrays.binarySearch(FORMATS, format) < 0) {
			throw new MacroException("format can only be one of "
					+ StringUtils.arrayToCommaDelimitedString(FORMATS));
		}
		// Most recent first is the default. Only the exact lower-case string "false" turns it off,
		// so "False" still yields true.
		boolean mostRecentFirst = (!TextUtils.stringSet(strmostrencentfirst) || !strmostrencentfirst.equals( "false"));
		List<String> valueNames = parseValueNames(parameters);
		
		List logEntries = changeLogManager.getChangeLog(page, valueNames, maxEntries, maxEntriesPerName, mostRecentFirst);
		Map contextMap = MacroUtils.defaultVelocityContext();
		contextMap.put("logEntries", logEntries);
		contextMap.put("dateFormatter", getDateFormatter());
		contextMap.put("format", format);

		try {
			// The template output is wiki markup, so it goes through the sub-renderer with the
			// same context before being returned. Any failure is wrapped in a MacroException.
			return subRenderer.render(VelocityUtils.getRenderedTemplate("templates/changehistory.vm", contextMap),
					renderContext);
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}

	public DateFormatter getDateFormatter() {
		// Dates follow the date format preferences of the user viewing the page, taken from the
		// thread-bound authenticated user.
		User user = AuthenticatedUserThreadLocal.get();
		return userAccessor.getConfluenceUserPreferences(user).getDateFormatter(formatSettingsManager, localeManager);
	}

	public List<String> parseValueNames(Map parameters) {
		// Reads the unparsed parameter string that the wiki renderer stores under this key.
		// Without it the string is empty and the result is an empty list.
		String strallparams = (parameters.get(": = | RAW | = :") != null) ? (String) parameters.get(": = | RAW | = :") : "";
		// Splitting on '|' and then dropping empty pieces and name=value pairs leaves only
		// positional entries. For example, "status|owner|page=Home" gives [status, owner].
		List<String> allparams = Lists.newArrayList(strallparams.split("\\|"));
		List<String> valueNames = Lists.newArrayList(Iterables.filter(allparams, new Predicate<String>() {
			@Override
			public boolean apply(@Nullable String input) {
				return TextUtils.stringSet(input) && input.indexOf("=") < 0;
			}
		}));
		return valueNames;
	}
}
