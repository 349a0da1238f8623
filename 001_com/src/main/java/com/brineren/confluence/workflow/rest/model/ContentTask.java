/*
 * Holds one task attached to a workflow state for REST responses: its id, title, assignee, allowed
 * action names, due date, completion flag, completion date and comment. Fields are bound directly
 * through JAXB field access and documented for Swagger.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.adhocworkflows.rest.model.User;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Info related to the different tasks associated to the current state
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Info related to the different tasks associated to the current state")
public class ContentTask {

    @ApiModelProperty(value = "Unique identifier of the task.", dataType = "string")
    public String id;

    @ApiModelProperty(value = "Title of the task.", dataType = "string",
            example = "Task 1")
    public String name;

    @ApiModelProperty("User currently assigned to the task.")
    public User assignee;

    /**
     * Plain action names rather than an enum, initialised empty so a task with no permitted
     * actions carries an empty list, not null.
     */
    @ApiModelProperty(value = "Available actions; assign, complete, delete.",
            example = "[ \"complete\", \"delete\" ]")
    public List<String> actions = new ArrayList<>();

    /**
     * dueDate and date are both epoch milliseconds held as boxed Long, so either can be null when
     * not set.
     */
    @ApiModelProperty(value = "Time limit to do the task expressed in epoch millis.", dataType = "number",
            example = "1507278989419")
    public Long dueDate;

    @ApiModelProperty(value = "Description for the task.", dataType = "string",
            example = "Review the whole document")
    public String description;

    @ApiModelProperty(value = "If the task has been completed.", dataType = "boolean",
            example = "true")
    public Boolean completed;

    @ApiModelProperty(value = "Date of task's completion expressed in epoch millis.", dataType = "boolean",
            example = "1507278989419")
    public Long date;

    @ApiModelProperty(value = "Comments on completion.", dataType = "string",
            example = "Document reviewed, good job")
    public String comment;

    public ContentTask() {
    }

    /**
     * Sets only id and name. findTask in the response classes calls equals on this name, so a task
     * built with a null name makes that lookup throw NullPointerException.
     */
    public ContentTask(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
