/*
 * Acts as a mywork ActionService under a fixed application key. execute ignores the action name
 * and JSON data and reports SUCCESS for every call.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.ActionResult;
import com.atlassian.mywork.service.ActionService;

import org.codehaus.jackson.JsonNode;

public class WorkflowActionService implements ActionService
{
    public String getApplication()
    {
        return "com.brineren.confluence.workflow.mywork";
    }
	
	public ActionResult execute(String action, JsonNode data)
    {
		return ActionResult.SUCCESS;
    }
}
