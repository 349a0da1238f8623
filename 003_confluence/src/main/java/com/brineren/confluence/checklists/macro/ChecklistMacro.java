/*
 * Renders a checklist table, with pages as rows and configured columns, as a Confluence macro with
 * a rich-text body. The editor entry point may hand rendering to the ad hoc canvas macro and shows
 * a notice for drafts; otherwise it falls into the wiki-render execute. That method resolves
 * parameters with keyword replacement and takes columns left in the render context. It adds label,
 * comment, excerpt and page-link columns and has ChecklistManager build the Checklist.
 * renderChecklist then fills every cell through each column's CellHandler, and
 * templates/checklist.vm produces the HTML. A render-context marker and the Helper class make only
 * the first table in a context load scripts.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoccanvas.UnsupportedFeatureException;
import com.brineren.confluence.adhoccanvas.macro.ChecklistXHtmlMacro;
import com.brineren.confluence.checklists.CellHandler;
import com.brineren.confluence.checklists.ChecklistManager;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.license.ChecklistLicenseManager;
import com.brineren.confluence.checklists.model.Checklist;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.ColumnType;
import com.brineren.confluence.checklists.model.Row;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ChecklistMacro extends BaseMacro implements Macro {
	private static final Logger log = LoggerFactory.getLogger(ChecklistMacro.class);

	/**
	 * Positional parameter used as the list name when name is unset.
	 */
	private static final String PARAM_0 = "0";

	private static final String PARAM_NAME = "name";

	private static final String PARAM_PARENT = "parent";

	private static final String PARAM_LABEL = "label";

	private static final String PARAM_SPACE = "space";

	private static final String PARAM_DEPTH = "depth";

	private static final String PARAM_CHILDREN_ONLY = "childrenonly";

	private static final String PARAM_CHECKLABELS = "checklabels";

	private static final String PARAM_COMMENT = "comment-heading";

	private static final String PARAM_EXCERPT = "excerpt-heading";

	private static final String PARAM_SORTTYPE = "sort";

	private static final String PARAM_MUTUALLYEXCLUSIVE = "mutuallyexclusive";

	private static final String PARAM_CLASS = "class";

	private static final String PARAM_PAGEREF = "pagelink";

	/**
	 * Render-context key marking that a checklist was already rendered in this context. Only its
	 * presence is checked, never the stored value.
	 */
	private static final String CHECKLIST_KEY = "com.brineren.checklists";

	private final ChecklistManager checklistManager;

	private final ValueManager valueManager;

	private final SubRenderer subRenderer;

	private final WikiStyleRenderer wikiStyleRenderer;

	private final PluginAccessor pluginAccessor;

	private final ChecklistLicenseManager licenseManager;

	private final I18nResolver i18nResolver;

	public ChecklistMacro(ChecklistManager checklistManager,
			ValueManager valueManager, SubRenderer subRenderer,
			WikiStyleRenderer wikiStyleRenderer,
			PluginAccessor pluginAccessor,
			ChecklistLicenseManager licenseManager, I18nResolver i18nResolver) {
		this.checklistManager = checklistManager;
		this.valueManager = valueManager;
		this.subRenderer = subRenderer;
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.pluginAccessor = pluginAccessor;
		this.licenseManager = licenseManager;
		this.i18nResolver = i18nResolver;
	}

	/**
	 * Per-thread flag handed to the template as reportLimitHitFlag. execute resets it to false
	 * before each table so a value left by an earlier render on the same thread does not carry
	 * over, and reads it back after all cells are rendered.
	 */
	public static ThreadLocal<Boolean> reportLimitHitFlag = new ThreadLocal<Boolean>();

	public boolean hasBody() {
		return true;
	}

	public RenderMode getBodyRenderMode() {
		// The body is fully rendered before execute runs, so the checks in execute see rendered
		// HTML rather than wiki markup.
		return RenderMode.ALL;
	}

	@SuppressWarnings("unchecked")
	private String getParameter(Page page, Map parameters, String paramName) {
		// Every parameter passes through ValueManager.replaceKeywords for the current page before
		// use, including the positional one.
		return valueManager.replaceKeywords(page, (String) parameters.get(paramName));
	}

	public String execute(Map parameters, String body,
			RenderContext renderContext) throws MacroException {
		reportLimitHitFlag.set(false);
		Page page = (Page) ((PageContext) renderContext).getEntity();

		// Check for error condition of too many columns
		Object tooManyColumns = renderContext.getParam("com.brineren.checklists:column-error");
		if (tooManyColumns != null) {
			return body; // Display table with error.
		}

		// If body contains 'class="error"' then return.
		if (TextUtils.stringSet(body) && body.indexOf("class=\"error\"") >= 0) {
			return body;
		}

		// The first checklist rendered in a context sets the marker. Later ones see it, and their
		// Helper tells the template not to load scripts again.
		boolean firstTableInPage = (renderContext.getParam(CHECKLIST_KEY) == null);
		if (firstTableInPage) {
			renderContext.addParam(CHECKLIST_KEY, "duck");
		}

		String name = getParameter(page, parameters, PARAM_NAME);
		String parent = getParameter(page, parameters, PARAM_PARENT);
		String label = getParameter(page, parameters, PARAM_LABEL);
		String space = getParameter(page, parameters, PARAM_SPACE);
		String checklabels = getParameter(page, parameters, PARAM_CHECKLABELS);
		String commentHeading = getParameter(page, parameters, PARAM_COMMENT);
		String excerptHeading = getParameter(page, parameters, PARAM_EXCERPT);
		String strdepth = getParameter(page, parameters, PARAM_DEPTH);
		String strchildrenonly = getParameter(page, parameters, PARAM_CHILDREN_ONLY);
		String sortKey = getParameter(page, parameters, PARAM_SORTTYPE);
		String stylesheetClass = getParameter(page, parameters, PARAM_CLASS);
		String pageRef = getParameter(page, parameters, PARAM_PAGEREF);

		// Sort defaults to name. Any other given value must exactly match one entry of
		// Checklist.SORT_TYPES.
		if (!TextUtils.stringSet(sortKey)) {
			sortKey = "name";
		} else {
			checkSortType(sortKey);
		}

		String strmutuallyexclusive = getParameter(page, parameters, PARAM_MUTUALLYEXCLUSIVE);
		// This is case-insensitive, unlike childrenonly, which only accepts the exact string
		// "true".
		boolean mutuallyexclusive = TextUtils.stringSet(strmutuallyexclusive)
				&& strmutuallyexclusive.equalsIgnoreCase("true");

		int depth;
		if (TextUtils.stringSet(strdepth)) {
			try {
				depth = Integer.parseInt(strdepth);
			} catch (NumberFormatException e) {
				throw new MacroException("Invalid number format for 'depth'");
			}
		} else {
			depth = 0;
		}

		boolean childrenonly = TextUtils.stringSet(strchildrenonly) && strchildrenonly.equals("true");

		// With neither a parent nor a label filter, the parent filter defaults to the current
		// page's title.
		if (!TextUtils.stringSet(parent) && !TextUtils.stringSet(label)) {
			parent = page.getTitle();
		}

		// The list name falls back from name, to the first positional parameter, to the current
		// page title.
		if (!TextUtils.stringSet(name)) {
			name = getParameter(page, parameters, PARAM_0);
			if (!TextUtils.stringSet(name)) {
				name = page.getTitle();
			}
		}

		// Columns collected in the render context are taken and removed, so a second checklist in
		// the same context starts from an empty list.
		List columns = removeChecklistColumnList(renderContext);
		if (columns == null) {
			columns = new ArrayList();
		}

		// Insertion order fixes the layout: label columns and then the comment column are appended
		// after the collected ones, the excerpt goes to index 0, and the page link goes to index 0
		// after it. With everything set, the order is page link, excerpt, collected, labels,
		// comment.
		if (TextUtils.stringSet(checklabels)) {
			parseLabels(columns, checklabels, mutuallyexclusive);
		}

		if (TextUtils.stringSet(commentHeading)) {
			Column commentColumn = new Column(commentHeading, Column.TYPE_WIKIINPUT, "40%", stylesheetClass, 'S', false, true);
			commentColumn.setTypeName(ColumnType.COMMENT.typeName);
			commentColumn.setRows(5);
			commentColumn.setCols(50);
			columns.add(commentColumn);
		}

		if (TextUtils.stringSet(excerptHeading)) {
			Column excerptColumn = new Column(excerptHeading, Column.TYPE_EXCERPT, "20%", stylesheetClass, 'S',true, true);
			excerptColumn.setTypeName(ColumnType.EXCERPT.typeName);
			columns.add(0, excerptColumn);
		}

		// display the pagelink column by default, unless this behaviour is
		// disabled
		if (!TextUtils.stringSet(pageRef) || Boolean.TRUE.toString().equalsIgnoreCase(pageRef)) {
			Column pageRefColumn = new Column(name, Column.TYPE_PAGEREF, null, null, 'S', false, false);
			pageRefColumn.setTypeName(ColumnType.PAGEREF_DEFAULT.typeName);
			columns.add(0, pageRefColumn);
		}

		Checklist checklist = checklistManager.createChecklist(page, name,
				stylesheetClass, sortKey, parent, label, space,
				depth, childrenonly, columns);

		// Guards against the parent or label filter selecting the page that holds the list.
		if (checklist.getPages().contains(page)) {
			throw new MacroException("List "
					+ name
					+ " cannot contain the page it belongs to as a row, check the parent filter");
		}

		// Cells are rendered into the Checklist rows before templating, so the template only reads
		// prepared output.
		renderChecklist(page, renderContext, checklist);

		Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		contextMap.put("checklist", checklist);
		// A new Helper per table carries whether this is the first table; its flag is read only
		// once.
		contextMap.put("checklistHelper", new Helper(firstTableInPage));
		contextMap.put("licenseManager", licenseManager);
		contextMap.put("reportLimitHitFlag", reportLimitHitFlag.get());
		contextMap.put("i18nResolver", this.getI18nResolver());
		try {
			return VelocityUtils.getRenderedTemplate("templates/checklist.vm",
					contextMap);
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}

	private List removeChecklistColumnList(RenderContext renderContext) {
		return (List) renderContext.getParams().remove("com.brineren.checklists:columns");
	}
	
	protected boolean isAdhocCanvasInstalled() {
		return pluginAccessor.isPluginEnabled("com.brineren.adhoccanvas");
	}

	private boolean isDebug( Map<String, String> parameters ) {
		return "true".equalsIgnoreCase( parameters.get("debug") );
	}

	private boolean isUseCanvas( Map<String, String> parameters ) {
		return Boolean.parseBoolean( parameters.get("usecanvas") );
	}
	
	public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		try {
			String canvasList = "";
			// The canvas path needs both the plugin enabled and usecanvas set to true, in any
			// case.
			if (isAdhocCanvasInstalled() && isUseCanvas( parameters )) {
				ChecklistXHtmlMacro newMacro = new ChecklistXHtmlMacro(valueManager, wikiStyleRenderer);
				try {
					canvasList = newMacro.execute(parameters, body, context);
					// In debug mode the canvas output is kept and the legacy table is appended
					// after it, so both render.
					if (!isDebug(parameters)) {
						// If we have called the AdHocCanvas plugin, and it has succeeded, we have stored a
						// list of columns in the context. This needs to be removed from storage, or columns
						// will be repeated on every table on the page.
						this.removeChecklistColumnList(context.getPageContext());
						return canvasList;
					}
				} catch (UnsupportedFeatureException e) {
					// A feature the canvas can't handle falls back to the legacy table, prefixed
					// by an error div with the exception message. The canvas column list is
					// cleared first.
					newMacro.removeAdhocCanvasColumnList(context);
					canvasList = "<div class='error'>"+e.getMessage()+"</div>";
				}
			}

			// Drafts never render the table. They get the preview message, or, if that template
			// fails, whatever canvas output was already built, which may be empty.
			if( context.getEntity() instanceof Draft ) {
				try {
					// Draft preview does not render macro but displays an error message in the canvas
					Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
					contextMap.put( "i18nResolver", i18nResolver );
					canvasList = VelocityUtils.getRenderedTemplate("templates/previewErrorMsg.vm", contextMap );
				} catch( Exception e ) {
					log.error(e.getMessage(), e);
				}
				return canvasList;
			}
			canvasList += execute(parameters, body, context.getPageContext());
			return canvasList;

		} catch (MacroException e) {
			throw new MacroExecutionException( e.getMessage());
		}

	}

	public Macro.BodyType getBodyType() {
		return Macro.BodyType.RICH_TEXT;
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	public void renderChecklist(Page checklistPage,
			RenderContext renderContext, Checklist checklist)
			throws MacroException {
		// For each row, the page link is rendered once, then each column's handler fills that
		// row's cell.
		for (Iterator i = checklist.getRows().iterator(); i.hasNext();) {
			Row row = (Row) i.next();
			row.setRenderedPageLink(renderPageLink(row.getPage(), renderContext));

			for (Iterator j = checklist.getColumns().iterator(); j.hasNext();) {
				Column column = (Column) j.next();
				CellHandler cellHandler = column.getCellHandler();
				RenderContext rowContext;
				// Cell content renders in a PageContext for the row's page, so it resolves against
				// that page rather than the checklist page.
				if (renderContext instanceof PageContext) {
					rowContext = new PageContext(row.getPage(),
							(PageContext) renderContext);
				} else {
					rowContext = renderContext;
				}
				try {
					cellHandler.makeCell(checklist, row, column, subRenderer,
							rowContext);
				} catch (Exception e) {
					log.error(e.getMessage(),e);
					throw new MacroException(e);
				}
			}
		}
	}

	private String renderPageLink(Page page, RenderContext renderContext) {
		// Builds wiki markup like [Plan|DEV:Plan], with the page title as link text pointing at
		// the page in its own space, and renders it with a restricted render mode.
		String wikiLink = "[" + page.getTitle() + "|" + page.getSpace().getKey() + ":" + page.getTitle() + "]";
		return subRenderer.render(wikiLink, renderContext,
				RenderMode.allow(8L));
	}

	private List parseLabels(List columns, String labels,
			boolean mutuallyexclusive) throws MacroException {
		// Label names are comma-separated and trimmed. Each must be accepted by LabelParser for
		// the current user, or the whole macro fails with a message listing the invalid
		// characters.
		String[] labelNames = StringUtils.commaDelimitedListToStringArray(labels);

		List parsedlabels = new ArrayList();
		for (int i = 0; i < labelNames.length; i++) {
			Column column = new Column(labelNames[i].trim(), Column.TYPE_LABEL, null, null, 'S', false, true);
			String label = labelNames[i].trim();
			if (LabelParser.parse(label, AuthenticatedUserThreadLocal.get()) == null) {
				throw new MacroException("labels cannot contain "+ LabelParser.getInvalidCharactersAsString());
			}
			column.setLabel(label);
			parsedlabels.add(column);
		}

		// With two or more labels and mutuallyexclusive, one select column named Label replaces
		// them, with one option per label; "done, blocked" gives options done and blocked. A
		// single label always gets its own column.
		if (parsedlabels.size() > 1 && mutuallyexclusive) {
			Column selectColumn = new Column("Label", Column.TYPE_SELECT, null,null, 'S', false, true);
			selectColumn.setUseLabels(true);
			for (Iterator i = parsedlabels.iterator(); i.hasNext();) {
				Column label = (Column) i.next();
				selectColumn.addOption(label.getHeading(), label.getLabel().getName());
			}

			columns.add(selectColumn);
		} else {
			columns.addAll(parsedlabels);
		}
		// columns is changed in place, and the returned list is that same object.
		return columns;
	}

	public void checkSortType(String sortType) throws MacroException {
		// Case-sensitive linear match against Checklist.SORT_TYPES.
		for (int i = 0; i < Checklist.SORT_TYPES.length; i++) {
			if (Checklist.SORT_TYPES[i].equals(sortType)) {
				return;
			}
		}
		throw new MacroException("Invalid sort type " + sortType
				+ " it should be any of "
				+ StringUtils.arrayToCommaDelimitedString(Checklist.SORT_TYPES));
	}

	/**
	 * Template helper whose isLoadScripts returns the constructor value on the first call and
	 * false on every later call. Scripts are therefore requested at most once per Helper, even if
	 * the template asks repeatedly.
	 */
	public class Helper {
		boolean loadScripts;

		public Helper( boolean loadScripts ) {
			this.loadScripts = loadScripts;
		}

		public boolean isLoadScripts() {
			try {
				return loadScripts;
			} finally {
				// The finally clears the flag after the return value has been taken.
				loadScripts = false;
			}
		}
	}

	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}
}
