/*
 * Turns a body-less task macro on a page into a Task element of the page's workflow definition.
 * Parameters are parsed and validated first; then a Task built from them is appended to the
 * workflow element list obtained from the render context. The macro renders as an empty string, so
 * it produces no output of its own.
 */
package com.brineren.confluence.tasks.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.macro.MacroParameters;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class TaskMacro extends AbstractWorkflowElementMacro
{
    /**
     * Parses the raw macro map: the name may come from "name" or the first positional value, the
     * assignee from any of three alias keys, and the due date from either spelling, kept as text.
     */
    private class Parameters extends MacroParameters
    {
        String name;
        TaskType type;
        String assignee;
        String note;
        String dueDate;

        public Parameters(Map parameters, RenderContext renderContext)
            throws MacroException
        {
            super(parameters, renderContext);

            name = get(new String[] { "name", "0" }, true);

            // An invalid name stops rendering with a MacroException that quotes the given value.
            if(!Task.isValidTaskName(name)) throw new MacroException("Invalid task name '" + name + "'");

            assignee = get(new String[] { "assignee", "user", "assigned" });

            String type = get("type");
            // A missing or unrecognised type falls back to TaskType.DEFAULT instead of failing.
            this.type = TaskType.parse(type);

            if(this.type == null)
                this.type = TaskType.DEFAULT;

            // The note is read straight from the raw map with MapUtils rather than through the
            // base class lookup.
            note = MapUtils.getString(parameters, "note");

            dueDate = get(new String[]{"duedate", "dueDate"});
        }
    }

    public boolean allowsAnonymousUser()
    {
        return false;
    }

    public boolean hasBody()
    {
        return false;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext)
            throws MacroException
     {
        // Each call appends one element, so a page with three task macros adds three tasks to the
        // list.
        final Parameters params = new Parameters(parameters, renderContext);
        final List<WorkflowElement> elements = getElementsList(renderContext);

        Task task = new Task(params.name, params.type, params.assignee, params.note);

        task.setDueDate(params.dueDate);
        elements.add(task);

        return "";
     }
}
