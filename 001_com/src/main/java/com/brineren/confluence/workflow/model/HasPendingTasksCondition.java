/*
 * Checks whether the page in the value store has pending tasks, using the page task manager
 * fetched from the plugin container on every call.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class HasPendingTasksCondition extends BooleanCondition {

	public HasPendingTasksCondition(boolean not, String value)
	{
		super(not, value);
	}

	@Override
	public void addMacroParameters(SerializableMacro macro)
	{
	    // Written as a boolean: true for the plain form, false when negated.
	    macro.addParameter("pendingtasks", !not);		
	}

	@Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException
	{
	    PageTasks tasks = getPageTaskManager().getPageTasks(valueStore.getPage(), false, false, false);
	    // A null task result counts as having no pending tasks.
	    return tasks != null && tasks.hasPendingTasks();
	}

	@Override
	public String toString(ValueStore valueStore)
	{
		return "Page " + (not ? "does not have" : "has") + " pending tasks";
	}

	public static PageTaskManager getPageTaskManager() {
		return PluginContainerManager.getComponent(PageTaskManager.class);
	}
}
