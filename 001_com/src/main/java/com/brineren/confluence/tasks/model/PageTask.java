/*
 * A workflow task kept in a page state: its name, type, numeric id, completion list, optional
 * deletion record and current due date with a history of earlier ones, plus the assignment list
 * inherited from AssignableActivity. Completion status is derived rather than stored: the task
 * counts as done when its last completion compares after its last assignment, so a new assignment
 * reopens it. The assignee accessors read the last assignment and return an empty list or null
 * when there is none. The transient canComplete flag is set per request by the task manager and
 * plays no part in equals or hashCode.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.AssignableActivity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageTask extends AssignableActivity implements com.brineren.workflow.model.Task, DueDateRecordAware
{
    private static final List<String> EMPTY_NAMES = Collections.emptyList();

    private int id;
    private String name;
    private TaskType type;
    /**
     * Package-visible and mutable; complete appends to it and setCompletions replaces it
     * wholesale.
     */
    List<TaskCompletion> completions;
    private DeletionActivity deletion;
    private DueDateRecord dueDateRecord;
    private List<DueDateRecord> dueDateHistory;

    // Transient so it is not serialized
    private transient boolean canComplete;

    public PageTask(String user, String name, TaskType type, Date date)
    {
        this(user, name, type, date, null);
    }

    /**
     * The comment is stored only when non-empty; both lists start empty so complete and
     * addDueDateHistory need no null checks, and id stays 0 until setId is called.
     */
    public PageTask(String user, String name, TaskType type, Date date, String comment)
    {
        super(user, date);

        this.name = name;
        this.type = type;
        completions = new ArrayList<TaskCompletion>();

        if(TextUtils.stringSet(comment))
        {
            //Comment of original page task
            setComment(comment);
        }

        dueDateHistory = new ArrayList<DueDateRecord>();
    }

    /**
     * Copies name, type and note from the macro's Task; its due date is not copied here.
     */
    public PageTask(String user, Task task, Date date)
    {
        this(user, task.getName(), task.getType(), date, task.getNote());
    }

    /**
     * The operation set offered depends only on isCompleted.
     */
    public List<TaskOperations> getOperations()
    {
        if(isCompleted())
        {
            return TaskOperations.COMPLETED_TASKS_OPERATIONS;
        }

        return TaskOperations.OPENED_TASKS_OPERATIONS;
    }

    /**
     * Example: one assignment then a completion that compares after it gives true; a later
     * reassignment makes compareTo non-positive, so the task is open again.
     */
    public boolean isCompleted()
    {
        // completed if it has completions and its not reassigned after completion
        return (completions.size() > 0 && (getAssignments().size() == 0 || getLastCompletion().compareTo(getLastAssignment()) > 0));
    }

    public TaskCompletion getLastCompletion()
    {
        if (completions.size() == 0) return null;
        return completions.get(completions.size() - 1);
    }

    public String getName()
    {
        return name;
    }

    public List<TaskCompletion> getCompletions()
    {
        return completions;
    }

    public void setCompletions(List<TaskCompletion> completions)
    {
        this.completions = completions;
    }

    /**
     * Appends without checks, so repeated completions are all kept and only the last one counts.
     */
    public void complete(TaskCompletion completion)
    {
        completions.add(completion);
        
    }

    public boolean canComplete()
    {
        return canComplete;
    }

    public void setCanComplete(boolean canComplete)
    {
        this.canComplete = canComplete;
    }

    /**
     * Returns null for a completed task even when assignments exist, which lets the manager's
     * canComplete treat completed tasks as unrestricted.
     */
    public Assignment getCurrentAssignment()
    {
        if (isCompleted()) return null;

        return getLastAssignment();
    }

    /**
     * EMPTY_NAMES is the shared immutable empty list, so callers must not add to it.
     */
    public List<String> getUserNames()
    {
        Assignment assignment = getLastAssignment();
        if (assignment == null) return EMPTY_NAMES;

        return assignment.getUserNames();
    }
    
    public List<String> getGroupNames()
    {
        Assignment assignment = getLastAssignment();
        if (assignment == null) return EMPTY_NAMES;

        return assignment.getGroupNames();
    }

    public String getUsers()
    {
        Assignment assignment = getLastAssignment();
        if (assignment == null) return null;

        return assignment.getUsers();
    }
    
    public String getGroups()
    {
        Assignment assignment = getLastAssignment();
        if (assignment == null) return null;

        return assignment.getGroups();
    }

    /**
     * The assigned users of the last assignment (comma-separated), or null when never assigned.
     */
    public String getAssignee()
    {
        Assignment assignment = getLastAssignment();
        return assignment == null ? null : assignment.getAssignee();
    }

    /**
     * The user who lost the task at its last (un)assignment: the most recent assignee before the
     * last assignment, or null when there was none.
     */
    public String getUnassignedUser()
    {
        // Scans backwards from the assignment before the last, skipping null or empty assignees.
        // Example: assignees [ann, "", bob] gives ann; fewer than two assignments gives null.
        List<Assignment> assignments = getAssignments();
        if (assignments == null || assignments.size() < 2) return null;
        for (int i = assignments.size() - 2; i >= 0; i--)
        {
            String assignee = assignments.get(i).getAssignee();
            if (assignee != null && !assignee.isEmpty()) return assignee;
        }
        return null;
    }

    public TaskType getType()
    {
        return type;
    }

    public int getId()
    {
        return id;
    }

    public String getActivityId()
    {
        return Long.toString(id);
    }

    public List<String> getAssigneesUserNames()
    {
        final Assignment assigment = getLastAssignment();

        if(assigment == null)
        {
            return Collections.emptyList();
        }

        return assigment.getAssigneesUserNames();
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Compares superclass state, id, assignments, completions, name, type, deletion and both
     * due-date fields; canComplete is left out so availability flags never affect equality.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PageTask pageTask = (PageTask) o;

        if (id != pageTask.id) return false;
        if (getAssignments() != null ? !getAssignments().equals(pageTask.getAssignments()) : pageTask.getAssignments() != null) return false;
        if (completions != null ? !completions.equals(pageTask.completions) : pageTask.completions != null) return false;
        if (name != null ? !name.equals(pageTask.name) : pageTask.name != null) return false;
        if (type != pageTask.type) return false;
        if(deletion!=null?!deletion.equals(pageTask.deletion):pageTask.deletion!=null) return false;
        if(dueDateRecord!=null?!dueDateRecord.equals(pageTask.dueDateRecord):pageTask.dueDateRecord!=null) return false;
        if(dueDateHistory!=null?!dueDateHistory.equals(pageTask.dueDateHistory):pageTask.dueDateHistory!=null) return false;

        return true;
    }

    /**
     * False for no user; otherwise true unless the user is the last assignment's user name, or the
     * task's own user name when never assigned.
     */
    public boolean canBeSentBack(ConfluenceUser user)
    {
        if(user == null) return false;

        final Assignment assignment = getLastAssignment();

        if(assignment == null)
            return !getUserName().equals(user.getName());

        return !assignment.getUserName().equals(user.getName());
    }

    public String getOutcome()
    {
        if(isCompleted()) return "completed";
        return null;
    }

    /**
     * Leaves out deletion, which equals checks; equal tasks still get equal hashes.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (getAssignments() != null ? getAssignments().hashCode() : 0);
        result = 31 * result + (completions != null ? completions.hashCode() : 0);
        result = 31 * result + (dueDateRecord != null ? dueDateRecord.hashCode() : 0);
        result = 31 * result + (dueDateHistory != null ? dueDateHistory.hashCode() : 0);
        return result;
    }

    /**
     * type must be non-null here, since its name is read without a check.
     */
    public Map<String, String> getAttributes()
    {
        Map<String, String> map = new HashMap<String, String>();

        map.put("name", name);
        map.put("type", type.getName());
        map.put("id", Integer.toString(id));

        return map;
    }

    public String getActivityKey()
    {
        return "task";
    }

    public String toString()
    {
        return "PageTask{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", dueDate=" + dueDateRecord +
                ", dueDateHistories= " + dueDateHistory +
                ", assignments=" + getAssignments() +
                ", completions=" + completions +
                ", deletion=" + deletion +
                '}';
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public DeletionActivity getDeletion()
    {
        return deletion;
    }

    public void setDeletion(DeletionActivity deletion)
    {
        this.deletion = deletion;
    }

    /**
     * Null when no current due-date record is set.
     */
    public Date getDueDate()
    {
        if(dueDateRecord != null)
            return dueDateRecord.getDueDate();
        return null;
    }

    public DueDateRecord getCurrentDueDate()
    {
        return dueDateRecord;
    }

    /**
     * Returns this for chaining; adding history does not change the current due date, which only
     * setCurrentDueDate sets.
     */
    public PageTask addDueDateHistory(DueDateRecord dueDateRecord)
    {
        dueDateHistory.add(dueDateRecord);
        return this;
    }

    public void setDueDateHistory(List<DueDateRecord> dueDateHistory)
    {
        this.dueDateHistory = dueDateHistory;
    }

    public List<DueDateRecord> getDueDateHistory()
    {
        return dueDateHistory;
    }

    public void setCurrentDueDate(DueDateRecord dueDateRecord)
    {
        this.dueDateRecord = dueDateRecord;
    }
}
