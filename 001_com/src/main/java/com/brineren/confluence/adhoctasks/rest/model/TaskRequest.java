/*
 * Request body for the task operations, bound by JAXB through its fields. Each value the client
 * leaves out stays null, except names, which starts as an empty list.
 */
package com.brineren.confluence.adhoctasks.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates, completes, assigns or edits ad hoc tasks: the task names, the assignee, a note and a due date.
 */
@XmlRootElement(name = "taskRequest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TaskRequest
{
    /**
     * Several task names can be sent in one request; setNames replaces the whole list and may set
     * it to null.
     */
    private List<String> names = new ArrayList<String>();
    private String assignee;
    private String note;
    private String dueDate;

    public List<String> getNames() { return names; }
    public void setNames(List<String> names) { this.names = names; }
    public String getAssignee() { return assignee; }
    public void setAssignee(String assignee) { this.assignee = assignee; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
}
