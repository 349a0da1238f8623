/*
 * Space workflow settings exposed to JAXB through public fields, holding the workflow's enabled
 * flag, name, handle, states text, description, space parameters and messages.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParam;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Transfer object for a space workflow definition.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestSpaceSettings {

    public boolean enabled;
    public String states;
    public String name;
    public String handle;
    public List<RestWorkflowParam> spaceParams;
    public String description;
    public List<Message> messages;

    /**
     * Required no-arg constructor for unmarshalling
     */
    public RestSpaceSettings() {
    }

    /**
     * The workflowName argument is stored in the name field. handle, spaceParams and messages stay
     * null until they are set directly.
     */
    public RestSpaceSettings(boolean enabled, String workflowName, String states, String description) {
        this.enabled = enabled;
        this.name = workflowName;
        this.states = states;
        this.description = description;
    }
}
