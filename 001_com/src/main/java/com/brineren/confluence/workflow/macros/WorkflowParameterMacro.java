/*
 * Turns a parameter macro into a WorkflowParameter and appends it to the render context's element
 * list, producing no output of its own. The nested Parameters class reads the name, description,
 * options, type and editable flag through the MacroParameters lookups.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowParameterMacro extends AbstractWorkflowElementMacro {

	@Override
	public boolean allowsAnonymousUser() {
		return false;
	}

	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		getElementsList(renderContext).add(new Parameters(parameters, body, renderContext).getWorkflowParameter());
		return "";
	}

	public class Parameters extends MacroParameters {

		private final WorkflowParameter workflowParameter;

		public Parameters(Map parameters, String body, RenderContext renderContext) throws MacroException {
			super(parameters, renderContext);

			// The name is looked up under "name", the positional "0" key or "parameter".
			String name = get(new String[]{"name", "0", "parameter"}, true);
			String description = get(new String[]{"description"});
			String options = get("options");
			String typeName = get(new String[]{"type"});
			// An explicit type is lower-cased; with no type but non-blank options the type becomes
			// LIST, so giving only options yields a list parameter.
			if (typeName != null) {
				typeName = typeName.toLowerCase();
			} else if (StringUtils.isNotBlank(options)) {
				typeName = WorkflowParameterType.LIST.getName();
			}
			WorkflowParameterType type = WorkflowParameterType.parse(typeName);
			// The trimmed body goes in as the parameter's value; editable is read from "editable"
			// or "edit", with false passed as the default.
			workflowParameter = new WorkflowParameter(name, description, type, body.trim(), options, getFlag(new String[]{"editable", "edit"}, false));

		}

		public WorkflowParameter getWorkflowParameter() {
			return workflowParameter;
		}
	}
}
