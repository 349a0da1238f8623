package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A workflow template offered for a page: its name, description (raw and rendered) and state names.
 */
@XmlRootElement(name = "template")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Template
{
    private int id;
    private String name;
    private String description;
    private String renderedDescription;
    private List<String> states;

    public Template()
    {
    }

    /**
     * The id is the hash of the name, the id that adding a workflow to a page asks for.
     */
    public Template(String name, String description, String renderedDescription, List<? extends Workflow.State> workflowStates)
    {
        this.id = name.hashCode();
        this.name = name;
        this.description = description;
        this.renderedDescription = renderedDescription;
        this.states = new ArrayList<String>();
        if (workflowStates != null)
        {
            for (Workflow.State state : workflowStates)
            {
                states.add(state.getName());
            }
        }
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getRenderedDescription() { return renderedDescription; }
    public List<String> getStates() { return states; }
}
