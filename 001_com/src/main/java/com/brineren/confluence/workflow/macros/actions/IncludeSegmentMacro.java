/*
 * Merges the macro body, after replaceReferences, into the body of the page it renders on. The
 * body goes before the existing content by default, or after it when append is true. The two parts
 * are joined by a blank line. The page object is changed through setBodyAsString, and the macro
 * itself renders nothing.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class IncludeSegmentMacro extends AbstractMessageMacro {
    public static final String MACRO_NAME = "include-segment";
    public static final String PARAM_APPEND = "append";

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

    @SuppressWarnings("rawtypes")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        if (!inExecuteMode(renderContext))
            return "";
    	AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
    	String appendText = (String)parameters.get(PARAM_APPEND);
        boolean append = false;
        // The check ignores case, so "TRUE" appends. A missing, empty or other value such as "yes"
        // keeps the default of prepending.
        if (TextUtils.stringSet(appendText)) {
            append = appendText.equalsIgnoreCase("true");
        }
    	
		String segment = replaceReferences(renderContext, body);
		String prefix, suffix;
        if (append) {
            prefix = page.getBodyAsString();
            suffix = segment;
        } else {
            prefix = segment;
            suffix = page.getBodyAsString();            
        }
		// With page body "A" and segment "S", prepending gives "S\n\nA" and appending gives
		// "A\n\nS".
		StringBuffer content = new StringBuffer(prefix)
			.append("\n\n")
			.append(suffix);
		// This method only sets the new text on the entity object and makes no save call.
		page.setBodyAsString(content.toString());
		return "";
    }
}
