/*
 * Base for checklist column macros. Each macro parses its parameters into a Column and appends it
 * to a shared list kept in the render context, and it renders nothing itself. The parsing order is
 * fixed: parseHeading reads the common parameters, then the subclass's parseColumnParameters fills
 * in the type. When the macro runs from a conversion context and the Adhoc Canvas plugin is
 * enabled, the companion macro named by the class's AdhocCanvasColumn annotation runs first, and
 * its errors are collected rather than thrown.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoccanvas.macro.AbstractAdhocColumnMacro;
import com.brineren.confluence.adhoccanvas.macro.AdhocCanvasColumn;
import com.brineren.confluence.checklists.ValueManager;
import com.brineren.confluence.checklists.model.Column;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for column macros
 */
public abstract class AbstractColumnMacro extends BaseMacro implements Macro {

    /**
     * Key of the render-context parameter that holds the list of parsed columns, in the order the
     * column macros ran on the page.
     */
    public static final String COLUMNS_KEY = "com.brineren.checklists:columns";
    /**
     * Key under which the latest error message is stored, in the render context by the legacy
     * execute and in the conversion context by addColumnError.
     */
    public static final String COLUMN_ERROR_KEY = "com.brineren.checklists:column-error";

    /**
     * Key of the unnamed first macro parameter, which is used as the heading when no heading
     * parameter is given.
     */
    private static final String PARAM_0 = "0";
    protected static final String PARAM_HEADING = "heading";
    private static final String PARAM_READONLY = "readonly";
    private static final String PARAM_WIDTH = "width";
    protected static final String PARAM_COLS = "cols";
    protected static final String PARAM_ROWS = "rows";
    private static final String PARAM_TYPE = "sorttype";
    private static final String PARAM_STORE = "store";
    private static final String PARAM_CLASS = "class";

    /**
     * The allowed values of the store parameter, compared ignoring case.
     */
    private static final String STORE_ROWS = "rows";
    private static final String STORE_CHECKLIST = "checklist";

    /* kept sorted for binary search */
    private static final char[] SORT_TYPES = { 'A', 'C', 'D', 'F', 'I', 'S' };

    /**
     * Must list the same letters as SORT_TYPES, because it is only used in the invalid sort type
     * message.
     */
    private static final String SORT_TYPES_AS_STRING = "A, C, D, F, I, S";

    private final ValueManager valueManager;

    private final PluginAccessor pluginAccessor;

    public AbstractColumnMacro(ValueManager valueManager, PluginAccessor pluginAccessor) {
        this.valueManager = valueManager;
        this.pluginAccessor = pluginAccessor;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * @return true if Adhoc Canvas Plugin is enabled
     */
    protected boolean isAdhocCanvasInstalled() {
        return pluginAccessor.isPluginEnabled("com.brineren.adhoccanvas");
    }

    /**
     * Each parameter value passes through the value manager's keyword replacement for the given
     * page before it is used.
     */
    protected String getParameter(Page page, Map parameters, String paramName) {
        return valueManager.replaceKeywords(page, (String) parameters.get(paramName));
    }

    /**
     * Validation order matters for error messages: a bad sort type or store value is reported
     * before a missing heading.
     */
    private Column parseHeading(Page page, Map parameters) throws MacroException {
        String heading = getParameter(page, parameters, PARAM_HEADING);
        /* fall back to the unnamed first parameter */
        if (!TextUtils.stringSet(heading))
            heading = getParameter(page, parameters, PARAM_0);
        String width = getParameter(page, parameters, PARAM_WIDTH);
        String strreadonly = getParameter(page, parameters, PARAM_READONLY);
        String sortTypeStr = getParameter(page, parameters, PARAM_TYPE);
        String store = getParameter(page, parameters, PARAM_STORE);
        String stylesheetClass = getParameter(page, parameters, PARAM_CLASS);
        char sortType;
        // An empty or unset sort type defaults to 'S'.
        if (!TextUtils.stringSet(sortTypeStr))
            sortType = 'S';
        else {
            // Only the first character is checked, and the check is case-sensitive. For example,
            // "Date" gives 'D', which is accepted, while "date" gives 'd', which is rejected.
            sortType = sortTypeStr.charAt(0);
            checkSortType(sortType);
        }

        // An unset store defaults to rows. Any value other than rows or checklist, ignoring case,
        // aborts the column.
        if (!TextUtils.stringSet(store))
            store = STORE_ROWS;
        else if (!store.equalsIgnoreCase(STORE_ROWS) && !store.equalsIgnoreCase(STORE_CHECKLIST))
            throw new MacroException("'store' should be either 'rows' or 'checklist'");

        // Only the exact lower-case "true" makes the column read-only, so "TRUE" leaves it
        // editable.
        boolean readonly = TextUtils.stringSet(strreadonly) && strreadonly.equals("true");

        if (!TextUtils.stringSet(heading))
            throw new MacroException("column heading not set");

        // The last argument is true when values are stored per row, and false for "checklist".
        return new Column(heading, width, stylesheetClass, sortType, readonly, store.equalsIgnoreCase(STORE_ROWS));
    }

    abstract public void parseColumnParameters(Page page, Map parameters, String body, Column column)
            throws MacroException;

    /**
     * Legacy entry point. The render context must be a PageContext whose entity is a Page,
     * otherwise the casts fail.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        Page page = (Page) ((PageContext) renderContext).getEntity();

        Column column;
        try {
            column = parseHeading(page, parameters);
            parseColumnParameters(page, parameters, body, column);
        } catch (MacroException e) {

            // The message is recorded in the render context before the exception is rethrown, so
            // the column is not added to the list.
            renderContext.addParam(COLUMN_ERROR_KEY, e.getMessage());
            throw e;
        }

        // Columns accumulate in the list in the order the macros execute on the page.
        List columns = getColumnsList(renderContext);
        columns.add(column);

        // Renders nothing, because the columns are drawn later from the list stored in the render
        // context.
        return "";
    }

    /**
     * Creates the companion macro through its public constructor that takes a ValueManager. A
     * missing annotation or any reflection failure gives null, so the companion step is skipped.
     */
    protected AbstractAdhocColumnMacro getAdhocColumnMacro() {
        final AdhocCanvasColumn adhocCanvasColumn = getClass().getAnnotation(AdhocCanvasColumn.class);
        if (adhocCanvasColumn != null)
            try {
                return (AbstractAdhocColumnMacro) adhocCanvasColumn.value().getConstructor(ValueManager.class)
                        .newInstance(valueManager);
            } catch (Exception e) {
                return null;
            }
        else
            return null;

    }

    /**
     * Execute macro from a conversion context, running the Adhoc Canvas column macro first when available
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException {
        // Errors from the companion macro go into the conversion context and the checklist column
        // is still parsed.
        if (isAdhocCanvasInstalled()) {
            final AbstractAdhocColumnMacro adhocColumMacro = getAdhocColumnMacro();
            if (adhocColumMacro != null) {
                try {
                    adhocColumMacro.execute(parameters, body, context);
                } catch (MacroExecutionException e) {
                    addColumnError(context, e);
                }
            }

        }
        try {
            // The page context is passed on as the render context, so it must also satisfy the
            // casts in the legacy execute.
            return execute(parameters, body, (RenderContext) context.getPageContext());
        } catch (MacroException e) {
            // Only the message is carried over into the conversion-era exception type.
            throw new MacroExecutionException(e.getMessage());
        }
    }

    /**
     * Appends to any message already stored, separated by " <br>". For example, an existing "A"
     * and a new error "B" give "A <br>B".
     */
    private void addColumnError(ConversionContext context, MacroExecutionException e) {
        String errorMsg = (String) context.getProperty(COLUMN_ERROR_KEY);
        if (TextUtils.stringSet(errorMsg))
            errorMsg += " <br>";
        else
            errorMsg = "";

        context.setProperty(COLUMN_ERROR_KEY, errorMsg + e.getMessage());
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * Creates the shared list on first use and registers it, so later column macros on the same
     * render find it.
     */
    private List getColumnsList(RenderContext renderContext) {
        List list = (List) renderContext.getParam(COLUMNS_KEY);
        if (list == null) {
            list = new ArrayList();
            renderContext.addParam(COLUMNS_KEY, list);
        }
        return list;
    }

    /**
     * Binary search is correct only because SORT_TYPES is kept in ascending order, so a new letter
     * must be inserted in order.
     */
    private void checkSortType(char type) throws MacroException {
        if (Arrays.binarySearch(SORT_TYPES, type) >= 0)
            return;
        else
            throw new MacroException("Invalid sort type " + type + " it can be only one of " + SORT_TYPES_AS_STRING);
    }

}
