package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks to add a workflow to a page: the id of a template, or 0 with comma separated state names.
 */
@XmlRootElement(name = "workflowRequest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class WorkflowRequest
{
    private int workflowId;
    private String stateNames;

    public int getWorkflowId() { return workflowId; }
    public void setWorkflowId(int workflowId) { this.workflowId = workflowId; }
    public String getStateNames() { return stateNames; }
    public void setStateNames(String stateNames) { this.stateNames = stateNames; }
}
