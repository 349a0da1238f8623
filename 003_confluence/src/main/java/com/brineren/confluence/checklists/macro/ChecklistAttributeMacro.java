/*
 * Renders one checklist value of the page being rendered, as escaped inline text. The old-renderer
 * execute does the work: it reads the attribute name, looks up the value through ChecklistManager
 * and escapes it. The newer Macro execute delegates to it with the ConversionContext's page
 * context and turns a MacroException into a MacroExecutionException carrying the same message.
 */
package com.brineren.confluence.checklists.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.checklists.ChecklistManager;
import com.opensymphony.util.TextUtils;

import java.util.Map;

import org.springframework.web.util.HtmlUtils;

/**
 * Shows one stored checklist value (page metadata) of the page being rendered, for example
 * {checklist-attribute:attribute=Status}. Column bodies are rendered in the row page's context, so
 * inside a checklist it shows the row's value.
 */
public class ChecklistAttributeMacro extends BaseMacro implements Macro {
	private static final String PARAM_ATTRIBUTE = "attribute";
	private static final String PARAM_0 = "0";

	private final ChecklistManager checklistManager;

	public ChecklistAttributeMacro(ChecklistManager checklistManager) {
		this.checklistManager = checklistManager;
	}

	public boolean hasBody() {
		return false;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public boolean isInline() {
		return true;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		String attribute = (String) parameters.get(PARAM_ATTRIBUTE);
		// Falls back to the unnamed first parameter, so {checklist-attribute:Status} works like
		// attribute=Status.
		if (!TextUtils.stringSet(attribute))
			attribute = (String) parameters.get(PARAM_0);
		if (!TextUtils.stringSet(attribute))
			throw new MacroException("attribute not set");

		// The casts require a PageContext whose entity is a Page; any other context or entity
		// throws ClassCastException.
		Page page = (Page) ((PageContext) renderContext).getEntity();
		String value = checklistManager.getValue(page, attribute);
		// A missing value renders as nothing; other values are escaped, so a stored "<b>" shows as
		// text.
		return value == null ? "" : HtmlUtils.htmlEscape(value);
	}

	public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		try {
			return execute(parameters, body, context.getPageContext());
		} catch (MacroException e) {
			throw new MacroExecutionException(e.getMessage());
		}
	}

	public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
