/*
 * A JAXB-mapped value object for one task. The constructor sets the id, name, assignee and
 * completion flag, addAction fills the actions the user may take, and the setters add the due
 * dates, hint and the remaining details. JAXB reads and writes the fields directly because of
 * field access.
 */
package com.brineren.confluence.adhoctasks.rest.model;

import com.brineren.confluence.adhocworkflows.rest.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An ad hoc task of a page as the client sees it, with the actions the current user may take.
 */
@XmlRootElement(name = "task")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Task
{
    /**
     * The actions the current user may take on this task, collected in the actions list through
     * addAction.
     */
    public enum Action
    {
        VIEW, COMPLETE, ASSIGN, REMOVE
    }

    private String id;
    private String name;
    private User assignee;
    private boolean completed;
    /**
     * Starts empty so that addAction works on a task made by either constructor; the getter
     * returns this same list, so changes made through it show in the task.
     */
    private List<Action> actions = new ArrayList<Action>();
    private String hint;
    /**
     * The due date is kept both as given and in a friendlier form; each has its own setter and
     * neither is derived from the other here.
     */
    private String dueDate;
    private String friendlyDueDate;
    private String date;
    private User actor;
    private String lastAction;
    private String comment;

    /**
     * No-argument constructor for JAXB; every field stays null or false, and actions stays empty.
     */
    public Task()
    {
    }

    public Task(String id, String name, User assignee, boolean completed)
    {
        this.id = id;
        this.name = name;
        this.assignee = assignee;
        this.completed = completed;
    }

    /**
     * Appends without checking for duplicates, so adding the same action twice lists it twice.
     */
    public void addAction(Action action)
    {
        actions.add(action);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public User getAssignee() { return assignee; }
    public boolean isCompleted() { return completed; }
    public List<Action> getActions() { return actions; }
    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getFriendlyDueDate() { return friendlyDueDate; }
    public void setFriendlyDueDate(String friendlyDueDate) { this.friendlyDueDate = friendlyDueDate; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public User getActor() { return actor; }
    public void setActor(User actor) { this.actor = actor; }
    public String getLastAction() { return lastAction; }
    public void setLastAction(String lastAction) { this.lastAction = lastAction; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
