/*
 * Describes one workflow state for REST output: its names, description, entry and final flags, due
 * date, colour, display and task options, and its transitions. Fields are bound directly through
 * JAXB field access and exposed to Jackson, with one field renamed on the wire.
 */
package com.brineren.confluence.workflow.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information related to a state in a workflow
 */
@XmlRootElement(name = "contentState")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Information related to a state in a workflow")
public class ContentState {

    @ApiModelProperty(value = "State unique name", dataType = "string",
            example = "Final")
    public String name;

    @ApiModelProperty(value = "State unique name translation", dataType = "string",
            example = "Aprobado")
    public String nameTranslation;

    @ApiModelProperty(value = "State description", dataType = "string",
            example = "Description of the state")
    public String description;

    /**
     * Boxed Boolean, so an unset value stays null and is kept distinct from false.
     */
    @ApiModelProperty(value = "Defines if the state is the entry point of the workflow", dataType = "boolean")
    public Boolean initial;

    /**
     * The Java field cannot be named final because that is a reserved word. JAXB, Jackson 2
     * (com.fasterxml) and Jackson 1 (org.codehaus) annotations each map it to the property name
     * final. All three must change together to keep XML and both JSON paths consistent.
     */
    @XmlElement(name = "final")
    @JsonProperty("final")
    @org.codehaus.jackson.annotate.JsonProperty("final")
    @ApiModelProperty(name = "final", value = "Defines if the state is a final one of a workflow", dataType = "boolean", example = "true")
    public Boolean finalFlag;

    /**
     * Boxed Long, so it is null when no due date is set.
     */
    @ApiModelProperty(value = "Duration of time before the state expires expressed in epoch time in millis",
            dataType = "number",
            example = "1507277490")
    public Long dueDate;

    @ApiModelProperty(value = "Colour of the state", dataType = "string",
            example = "#000000")
    public String colour;

    @ApiModelProperty(value = "Defines if page state should be hidden or not", dataType = "boolean",
            example = "true")
    public Boolean hideStates;

    @ApiModelProperty(value = "Defines if tasks can be added to the page", dataType = "boolean",
            example = "true")
    public Boolean taskable;

    @ApiModelProperty(value = "Defines if expiration date can be updated", dataType = "boolean",
            example = "true")
    public Boolean changeDueDate;

    /**
     * Uses the nested StateTransitions type of State; both constructors leave it null.
     */
    @ApiModelProperty
    public State.StateTransitions transitions;

    @ApiModelProperty(dataType = "boolean",
            example = "true")
    public Boolean requestParams;

    public ContentState() {
    }

    /**
     * isInitial and isFinal are primitives boxed into the Boolean fields, so a state built here
     * always has non-null initial and finalFlag. nameTranslation, transitions and requestParams
     * stay null.
     */
    @SuppressWarnings("BooleanParameter")
    public ContentState(String name, String description, boolean isInitial, boolean isFinal, Long dueDate,
                        String colour, Boolean hideStates, Boolean taskable, Boolean changeDueDate) {
        this.name = name;
        this.description = description;
        this.initial = isInitial;
        this.finalFlag = isFinal;
        this.dueDate = dueDate;
        this.colour = colour;
        this.hideStates = hideStates;
        this.taskable = taskable;
        this.changeDueDate = changeDueDate;
    }
}
