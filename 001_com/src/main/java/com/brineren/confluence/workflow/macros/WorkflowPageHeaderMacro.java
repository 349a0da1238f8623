/*
 * Adds a page header element, built from the macro body and its "visibility" parameter, to the
 * render context's element list, renders nothing itself, and refuses anonymous users.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.model.WorkflowPageHeader;

import java.util.Map;

public class WorkflowPageHeaderMacro extends AbstractWorkflowElementMacro {

	@Override
	public boolean allowsAnonymousUser() {
		return false;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		getElementsList(renderContext).add(new WorkflowPageHeader(body, (String) parameters.get("visibility")));
		return "";
	}

}
