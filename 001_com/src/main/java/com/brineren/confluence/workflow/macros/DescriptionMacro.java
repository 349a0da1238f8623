/*
 * Captures the macro body as the workflow description. The body is left unrendered, then trimmed
 * and stored under a fixed key on the render context, and the macro itself outputs nothing.
 * getDescription reads the value back, and it only finds one after this macro has run in the same
 * render context.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.macro.BaseMacro;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores the workflow description.
 */
public class DescriptionMacro extends BaseMacro {

	private static final Logger log = Logger.getLogger(DescriptionMacro.class);

	private static final String DESCRIPTION_KEY = "com.brineren.description";

	public boolean hasBody() {
		return true;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		renderContext.addParam(DESCRIPTION_KEY, body.trim());
		return "";
	}

	protected Logger getLogger() {
		return log;
	}

	public static String getDescription(RenderContext renderContext) {
		return (String) renderContext.getParam(DESCRIPTION_KEY);
	}
}
