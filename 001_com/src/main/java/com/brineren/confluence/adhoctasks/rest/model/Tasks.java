/*
 * Wraps the task list in one tasks root element so that it can be returned as a single REST body.
 */
package com.brineren.confluence.adhoctasks.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ad hoc tasks of a page.
 */
@XmlRootElement(name = "tasks")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Tasks
{
    /**
     * Starts empty, so a page with no tasks serializes as an empty list; the getter returns this
     * live list.
     */
    private List<Task> tasks = new ArrayList<Task>();

    public List<Task> getTasks() { return tasks; }
    public void setTasks(List<Task> tasks) { this.tasks = tasks; }
}
