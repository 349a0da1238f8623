/*
 * Turns one workflow state from the states model into a REST shape: name, description, colour,
 * whether it is hidden from the path, and its transitions. The transitions are built by the
 * rest-model State.StateTransitions from the same source state and appear under the JSON key
 * "transitions".
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.rest.model.State;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "state")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class JsonWorkflowState {
    public String name;
    public String description;
    public String colour;
    public boolean hideFromPath;
    /**
     * The field name differs from the JSON key. Jackson reads and writes it as "transitions".
     */
    @JsonProperty("transitions")
    public State.StateTransitions stateTransitions;

    public JsonWorkflowState(com.brineren.confluence.states.model.State state) {
        this.name = state.getName();
        this.description = state.getDescription();
        this.colour = state.getColour();
        this.hideFromPath = state.isHideFromPath();
        this.stateTransitions = new State.StateTransitions(state);
    }

    /**
     * Empty constructor needed by JAXB and JSON binding. All fields stay at their defaults.
     */
    public JsonWorkflowState() {

    }
}
