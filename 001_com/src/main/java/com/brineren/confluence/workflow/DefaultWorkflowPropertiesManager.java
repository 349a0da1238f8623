/*
 * Stores and fetches a workflow's property map among the render context's parameters, under a key
 * built from the given key by Workflow.makePropertiesKey.
 */
package com.brineren.confluence.workflow;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

public class DefaultWorkflowPropertiesManager implements WorkflowPropertiesManager
{

	public Map getWorkflowProperites(RenderContext renderContext, String propertiesKey)
	{
		return (Map) renderContext.getParam(Workflow.makePropertiesKey(propertiesKey));
	}

	public void saveWorkflowProperties(RenderContext renderContext, String propertiesKey, Map properties)
	{
		// Derives the key the same way as the getter, so saving and reading with one properties
		// key address the same entry.
		renderContext.getParams().put(Workflow.makePropertiesKey(propertiesKey), properties);
	}

}
