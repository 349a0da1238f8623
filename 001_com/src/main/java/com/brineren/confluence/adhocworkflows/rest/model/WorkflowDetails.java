/*
 * Copies the name and description of a workflow into a plain JAXB bean. It has no XmlRootElement
 * annotation, so it is not a root element on its own.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.Workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Name and description of a workflow offered for a blueprint.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
public class WorkflowDetails
{
    private String name;
    private String description;

    public WorkflowDetails()
    {
    }

    /**
     * Reads both values once; later changes to the workflow do not show here.
     */
    public WorkflowDetails(Workflow workflow)
    {
        this.name = workflow.getName();
        this.description = workflow.getDescription();
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
}
