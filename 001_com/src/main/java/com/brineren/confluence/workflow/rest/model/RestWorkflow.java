/*
 * A REST view of a workflow, serialized as the root element workflow. Most fields are public and
 * are set directly by callers. name is private so that setName can recompute workflowHash every
 * time the name changes.
 */
package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestWorkflow {

    public String handle;
    private String name;
    public String markup;
    public List<String> labels;
    public Boolean invertLabels;
    public String description;
    public String htmlDescription;
    public String errorMessage;
    @Deprecated
    public String workflowHash;

    public Boolean global;
    public Boolean active;

    public Boolean page;
    public Integer pages;
    public List<String> states;

    // spaces
    public Integer numberLinkedSpaces;
    public List<String> spaceLabelLinks;

    public RestWorkflow() {

    }

    /**
     * Copies the name, labels, label inversion, description, active flag and state names. handle,
     * markup, global, page, pages and the space fields stay null for the caller to fill.
     */
    public RestWorkflow(com.brineren.workflow.model.Workflow w) {
        setName(w.getName());
        labels = w.getLabelNames();
        invertLabels = w.isInvertLabels();
        description = w.getDescription();
        active = w.isActive();
        states = w.getStateNames();
    }

    public final String getName() {
    	return name;
    }
    public final void setName(String name) {
    	this.name = name;
    	// The hash is String.hashCode of the name in hexadecimal. For example, name "a" has hash
    	// 97, which gives "61". A null name is not accepted here.
    	this.workflowHash = Integer.toHexString(name.hashCode());
    }

    @Override
    public String toString() {
        return "RestWorkflow [handle=" + handle + ", name=" + name + ", global=" + global + ", active=" + active + "]";
    }
}
