/*
 * Confluence macro without a body that stores a named set of workflow properties for the page
 * being rendered and outputs nothing. Positional parameter "0" names the set, and the other
 * parameters become its properties. The injected WorkflowPropertiesManager must be set before
 * execute runs.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.macro.NoBodyBaseMacro;
import com.brineren.confluence.workflow.WorkflowPropertiesManager;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Define workflow properties that can be defined on a page for a workflow
 */
public class WorkflowPropertiesMacro extends NoBodyBaseMacro {
	private static final Logger log = Logger.getLogger(WorkflowPropertiesMacro.class);

	private WorkflowPropertiesManager workflowPropertiesManager;

	@Override
	@SuppressWarnings("unchecked")
	public String execute(Map parameters, RenderContext renderContext) throws MacroException {

		String propertiesKey = (String) parameters.get("0");

		// A missing or blank set name stops rendering with a MacroException.
		if (!TextUtils.stringSet(propertiesKey)) {
			throw new MacroException("need to provide properties set name");
		}

		Map properties = new HashMap();
		for (Iterator iterator = parameters.keySet().iterator(); iterator.hasNext();) {
			String paramName = (String) iterator.next();

			// Excluding these keys keeps the set name and the ": = | RAW | = :" entry out of the
			// saved properties.
			if (!paramName.equals("0") && !paramName.equals(": = | RAW | = :")) {
				properties.put(paramName, parameters.get(paramName));
			}
		}

		// The properties are saved each time the macro is rendered.
		workflowPropertiesManager.saveWorkflowProperties(renderContext, propertiesKey, properties);

		// Returns empty output, so the macro shows nothing on the page.
		return "";
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	public void setWorkflowPropertiesManager(WorkflowPropertiesManager workflowPropertiesManager) {
		this.workflowPropertiesManager = workflowPropertiesManager;
	}
}
