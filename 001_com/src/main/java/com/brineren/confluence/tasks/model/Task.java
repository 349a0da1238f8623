/*
 * A named task, with a type, assignee, optional note and inherited due date, that can be written
 * back as a "task" macro. Every constructor sets the inherited timers field to an empty list.
 * isValidTaskName checks a name before it is used.
 */
package com.brineren.confluence.tasks.model;

import com.brineren.confluence.states.model.DueDateWorkflowElement;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Task extends DueDateWorkflowElement implements Macroable
{
    private TaskType type;
    private String name;
    private String assignee;
    private String note;

    public Task(String name, TaskType type, String assignee)
    {
        super(null);
        this.name = name;
        this.type = type;
        this.assignee = assignee;
        this.timers = new ArrayList<>();
    }

    protected Task(List conditions, TaskType type, String name)
    {
        super(conditions);
        this.type = type;
        this.name = name;
        this.timers = new ArrayList<>();
    }

    public Task(String name, TaskType type, String assignee, String note)
    {
        super(null);
        this.name = name;
        this.type = type;
        this.assignee = assignee;
        this.note = note;
        this.timers = new ArrayList<>();
    }

    public static boolean isValidTaskName(String name)
    {
        // Accepts only a set string that does not start with a single quote or ">" and contains no
        // double quote or "|".
        return TextUtils.stringSet(name) && !name.startsWith("'") && name.indexOf("\"") < 0 && !name.startsWith(">") && name.indexOf("|") < 0;
    }

    @Override
    public SerializableMacro toMacro()
    {
        SerializableMacro macro = new SerializableMacro("task", false);
        macro.addParameter("name", this.name);
        // A null or DEFAULT type is left out, so the default type stays implicit. A QUESTION task
        // writes type=question through TaskType.toString.
        if (this.type != null && this.type != TaskType.DEFAULT)
        {
            macro.addParameter("type", this.type.toString());
        }
        macro.addParameter("assignee", this.assignee);
        String dueDate = this.getDueDate();
        // The duedate parameter is added only when a due date exists; assignee and note are always
        // passed on.
        if (dueDate != null)
        {
            macro.addParameter("duedate", dueDate);
        }
        macro.addParameter("note", this.note);
        return macro;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public void setAssignee(String assignee)
    {
        this.assignee = assignee;
    }

    public TaskType getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getNote()
    {
        return this.note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }
}
