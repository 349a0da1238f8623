/*
 * A REST view of a workflow state, built from a state model: name, description, flags, due date,
 * colour, approvals and the transitions out of the state. The nested StateTransitions holds one
 * StateTransition per workflow event plus a set of selectable next states. Each StateTransition
 * pairs a target state name with optional Parameter views, taken from a map keyed by state name.
 * The state constructor leaves boolean flags null instead of false when the model flag is off.
 * StateTransition equality uses only the state name, which keeps the select set free of duplicate
 * targets.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.states.model.StateSelection;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Info about a workflow state")
public class State {

    @ApiModelProperty(value = "Name of the state", dataType = "string", example = "Draft") public String name;
    @ApiModelProperty(value = "State name translation", dataType = "string", example = "Draft translation") public String nameTranslation;
    @ApiModelProperty(value = "Description of the state", dataType = "string", example = "State of pages under construction") public String description;

    @ApiModelProperty("Available state transitions from this state") public StateTransitions transitions;
    /**
     * Serialized under the name final by JAXB and by both Jackson libraries, because final is a
     * Java keyword and cannot be the field name.
     */
    @XmlElement(name = "final") @JsonProperty("final") @org.codehaus.jackson.annotate.JsonProperty("final")
    @ApiModelProperty(value = "True if is a final state", name = "final", dataType = "string", example = "false") public Boolean finalState;
    
    @ApiModelProperty(value = "True if tasks can be set in this state", dataType = "boolean", example = "true") public Boolean taskable;
    @ApiModelProperty(value = "True if due date can be changed by users", example = "false", dataType = "boolean") public Boolean changeDueDate;
    @ApiModelProperty(value = "True if the state is hidden from the workflow progress tracker", dataType = "boolean", example = "true") public Boolean hideFromPath;
    @ApiModelProperty(value = "Time period before the state expires (ISO 8601 format) or exact date when the state expires", dataType = "string", example = "P2D") public String dueDate;
    @ApiModelProperty(value = "Colour of the state", dataType = "string", example = "#FFAB00") public String colour;

    @ApiModelProperty("List of available approvals in this state") public List<Approval> approvals;

    public State() { }

    /**
     * nameTranslation is not set by this constructor and stays null.
     */
    public State(com.brineren.confluence.states.model.State state) {
        name = state.getName();
        description = state.getDescription();

        // Built through the constructor that passes no parameter map, so every transition created
        // here has null parameters.
        transitions = new StateTransitions(state);

        // Flags are assigned only when true. A false model flag leaves the field null rather than
        // false.
        if (state.isFinalState()) finalState = true;

        if (state.isTaskable()) taskable = true;
        if (state.isChangeDueDate()) changeDueDate = state.isChangeDueDate();
        if (state.isHideFromPath()) hideFromPath = true;
        dueDate = state.getDueDate();
        colour = state.getColour();

        // An empty approval list in the model leaves approvals null rather than an empty list.
        if (state.getApprovals().size() > 0) {
            approvals = new ArrayList<Approval>();
            for (com.brineren.confluence.workflow.model.Approval approval: state.getApprovals()) {
                approvals.add(new Approval(approval));
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @ApiModel(description = "State transitions defined for each workflow event")
    public static class StateTransitions {

        @ApiModelProperty("Name of the state that will be automatically set when all approvals are approved") public StateTransition approved;
        @ApiModelProperty("Name of the state that will be automatically set when all approvals are rejected") public StateTransition rejected;
        @ApiModelProperty("Name of the state that will be automatically set when the page is updated") public StateTransition updated;
        @ApiModelProperty("Name of the state that will be automatically set when the state expires") public StateTransition expired;
        @ApiModelProperty("Name of the state that will be automatically set when page is submitted") public StateTransition submit;
        @ApiModelProperty("Name of the state that will be automatically set when all tasks are completed") public StateTransition completed;
        @ApiModelProperty("List of names of the states available to be selected as the next state") public Set<StateTransition> select;

        public StateTransitions() { }

        /**
         * Delegates with a null parameter map, which yields transitions without parameters.
         */
        public StateTransitions(com.brineren.confluence.states.model.State state) {
            this(state, null);
        }

        /**
         * An event transition ends up null when the model has no state name for that event,
         * because StateTransition.of returns null for a null name.
         */
        public StateTransitions(com.brineren.confluence.states.model.State state, Map<String, List<PageWorkflowParameter>> parameters) {
            approved = StateTransition.of(state.getApprovedStateName(), parameters);
            rejected = StateTransition.of(state.getRejectedStateName(), parameters);
            updated = StateTransition.of(state.getUpdatedStateName(), parameters);
            expired = StateTransition.of(state.getExpiredStateName(), parameters);
            // submit comes from the submit state object rather than a name getter, so the object
            // is checked for null before its name is read.
            if (state.getSubmitState() != null) submit = StateTransition.of(state.getSubmitState().getName(), parameters);
            completed = StateTransition.of(state.getCompletedStateName(), parameters);

            // This constructor always creates select, empty when there are no state selections.
            // The single-event transitions, by contrast, may be null.
            select = new HashSet<>();

            if (state.getStateSelections() != null && state.getStateSelections().size() > 0) {
                for (StateSelection stateSelection: state.getStateSelections()) {
                    // Allowed states from every selection are merged into one set. A state allowed
                    // by two selections is kept once, and states with a null name are skipped.
                    for (com.brineren.confluence.states.model.State option: stateSelection.getAllowedStates()) {
                        StateTransition transition = StateTransition.of(option.getName(), parameters);
                        if (transition != null) {
                            select.add(transition);
                        }
                    }
                }
            }
        }
    }
    
    @XmlAccessorType(XmlAccessType.FIELD)
    @ApiModel(description = "State transition definition")
    public static class StateTransition {

        @ApiModelProperty(value = "State transition", dataType = "string") public String state;
        @ApiModelProperty public List<Parameter> parameters;

        /**
         * Looks up the target state's parameters by its name. A null map, or a name missing from
         * it, gives null parameters. For example, with a map of Review to [p1], name Review yields
         * parameters [Parameter of p1], while name Done yields null parameters.
         */
        public static StateTransition of(String stateName, Map<String, List<PageWorkflowParameter>> parameters) {
            return of(stateName, parameters != null ? parameters.get(stateName) : null);
        }

        /**
         * Returns null for a null state name, which is how callers leave a transition unset.
         */
        public static StateTransition of(String stateName, List<PageWorkflowParameter> workflowParameters) {
            if (stateName != null) {
                StateTransition transition = new StateTransition();
                transition.state = stateName;
                // Each PageWorkflowParameter is mapped through Parameter.of. An empty list gives
                // an empty list, which differs from the null used when no list is given.
                transition.parameters = workflowParameters != null ? workflowParameters.stream().map(
                        p -> Parameter.of(p)).collect(Collectors.toList()) : null;
                return transition;
            }
            return null;
        }

        /**
         * Equality ignores parameters and compares only the state name, so the select set holds
         * one entry per target state. equals and hashCode must keep using the same field.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StateTransition that = (StateTransition) o;
            return Objects.equals(state, that.state);
        }

        @Override
        public int hashCode() {
            return Objects.hash(state);
        }
    }
}
