/*
 * Turns a board macro's raw parameters, body and page context into public fields that the board
 * macro reads. Filter settings (parent, all spaces, space key, labels, depth) go into a fresh
 * Filter, while spaceKey holds the space of the rendering page. The body is kept only if text
 * remains after cleaning, and the board is forced read-only when the macro renders inside a page
 * other than its own.
 */
package com.brineren.confluence.boards.macro;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.lists.macro.MacroParameters;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class BoardMacroParameters extends MacroParameters
{
    private static final String PARAM_ID = "id";
    private static final String PARAM_LABELS = "labels";
    private static final String PARAM_READ_ONLY = "readonly";
    private static final String PARAM_PARENT = "parent";
    private static final String PARAM_SPACEKEY = "spaceKey";
    /**
     * The name is looked up under either of these two keys, which are passed together to the
     * inherited get.
     */
    private static final String[] PARAM_NAME = {"name", "0"};

    public String id;
    public String macroId;
    public String name;
    public boolean preview;
    public String body;
    public boolean readOnly;
    public Filter filter;
    public String spaceKey;
    public String outputType;
    public boolean hostPageIncluded;

    public BoardMacroParameters(String macroId, Map<String, String> parameters, String body, PageContext pageContext) throws MacroException
    {
        super(parameters, pageContext);
        this.macroId = macroId;
        this.id = get(PARAM_ID);
        this.spaceKey = pageContext.getSpaceKey();
        this.filter = new Filter();
        this.filter.setParent(get(PARAM_PARENT));
        this.filter.setAllSpaces(Boolean.parseBoolean(parameters.get("allSpaces")));
        String spaceKeyParameter = get(PARAM_SPACEKEY);
        // Uses the spaceKey parameter first and falls back to the lowercase spacekey key when it
        // is blank.
        this.filter.setSpaceKey(StringUtils.isNotBlank(spaceKeyParameter) ? spaceKeyParameter : get("spacekey"));
        this.filter.setLabels(Arrays.asList(AdhocListsUtils.splitAndTrim(get(PARAM_LABELS))));
        // A non-numeric depth makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        this.filter.setDepth(StringUtils.isNotBlank(parameters.get("depth")) ? Integer.parseInt(parameters.get("depth")):0); //0 means no depth
        this.name = get(PARAM_NAME, true);
        this.readOnly = MapUtils.getBooleanValue(parameters, PARAM_READ_ONLY, false);

        if (TextUtils.stringSet(body))
        {
            body = AdhocListsUtils.clean(body);
            // Cleaning can leave nothing behind, in which case body stays null.
            if (TextUtils.stringSet(body))
            {
                this.body = body.trim();
            }
        }

        this.outputType = pageContext.getOutputType();
        // True when the original context's entity differs from the current one, that is, when the
        // macro is shown through a page that includes the host page.
        this.hostPageIncluded = pageContext.getOriginalContext().getEntity().getId() != pageContext.getEntity().getId();
        // Equivalent to readOnly || hostPageIncluded: a parsed false on an included page becomes
        // true, and otherwise readOnly stays as parsed.
        this.readOnly = !this.readOnly && hostPageIncluded  ? hostPageIncluded : this.readOnly;
    }




}
