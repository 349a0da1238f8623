/*
 * Models a choice of next states offered on a page, gated by who may make it. It is built either
 * from state names, which validateAllowedStateNames later resolves through a StatesContainer, or
 * directly from State objects. evaluate combines the page's last assignment, the adhoc creator
 * rule and the inherited conditions. removeAllowedState keeps the state list and the name array in
 * step, and toMacro writes the names and conditions back as a state-selection macro.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.states.StateException;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.UserCondition;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.SelectionAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class StateSelection extends WorkflowElement implements Serializable, Macroable, SelectionAction {
    private static final long serialVersionUID = 8920908984369092743L;

    /**
     * Resolved states. When built from names, this stays null until validateAllowedStateNames runs
     * or getAllowedStates creates an empty list.
     */
    private List<State> allowedStates;
    /**
     * Names as written in the macro. toMacro serializes these, not allowedStates.
     */
    private String[] allowedStatesNames;
    private boolean adhoc;
    private boolean selectDueDate;
    private boolean pageAssignable;


    /**
     * The conditions go to WorkflowElement. The states stay unresolved until
     * validateAllowedStateNames.
     */
    public StateSelection(List conditions, String[] allowedStatesNames) {
        super(conditions);
        this.allowedStatesNames = allowedStatesNames;
    }

    /**
     * Passes null conditions to the superclass and leaves allowedStatesNames unset.
     */
    public StateSelection(List<State> allowedStates, boolean adhoc) {
        super(null);
        this.allowedStates = allowedStates;
        this.adhoc = adhoc;
    }

    /**
     * Without page state or a last assignment, this part passes for anyone. Otherwise an adhoc
     * selection admits the page creator, and users or groups named in the assignment are checked
     * through User and Group conditions. The inherited conditions must hold in every case.
     * Example: adhoc, the creator is the current user, no assignee: the first part is true and the
     * result rests on super.evaluate.
     */
    public boolean evaluate(ValueStore valueStore) throws WorkflowException {
        boolean ok = false;
        if (valueStore.getPageState() == null || valueStore.getPageState().getLastAssignment() == null) {
            ok = true;
        } else {
            Assignment assigment = valueStore.getPageState().getLastAssignment();
            if (adhoc) {
                // Compares the creator with the current username. A null creator fails.
                ok = valueStore.getPage().getCreatorName() != null && valueStore.getPage().getCreatorName().equals(AuthenticatedUserThreadLocal.getUsername());
            }
            ok = ok || checkUsers(valueStore, assigment) || checkGroups(valueStore, assigment);
        }
        return ok && super.evaluate(valueStore);
    }

    private boolean checkGroups(ValueStore valueStore, Assignment assigment) throws WorkflowException {
        // Consulted only when the assignment names groups. The condition is built from the
        // assigner and assignees.
        if (StringUtils.isNotBlank(assigment.getGroups())) {
            Condition condition = new GroupCondition(false, assigment.getAssignerAndAssignees());
            return condition.evaluate(valueStore);
        }
        return false;
    }

    private boolean checkUsers(ValueStore valueStore, Assignment assigment) throws WorkflowException {
        if (StringUtils.isNotBlank(assigment.getAssignee())) {
            Condition condition = new UserCondition(false, assigment.getAssignerAndAssignees());
            return condition.evaluate(valueStore);
        }
        return false;
    }

    /**
     * Replaces allowedStates with the states looked up in name order. The first unknown name
     * throws StateException, leaving the list filled only up to that point. allowedStatesNames
     * must be set.
     */
    public void validateAllowedStateNames(StatesContainer statesContainer) throws StateException {
        allowedStates = new ArrayList<State>(allowedStatesNames.length);
        for (String stateName : allowedStatesNames) {
            State state = statesContainer.getState(stateName);
            if (state == null) {
                throw new StateException("Invalid state name '" + stateName + "'");
            }
            allowedStates.add(state);
        }
    }

    public boolean isAutoSelect() {
        return false;
    }

    public boolean isAllowAssignment() {
        return true;
    }

    /**
     * Due date one day from now, formatted with Timer.FORMATTER.
     */
    public String getNewStateDueDate() {
        return Timer.FORMATTER.print(new DateTime().plusDays(1));
    }

    public boolean isExplicit() {
        return true;
    }

    /**
     * Removes every state equal by name to the argument and rebuilds allowedStatesNames, in order,
     * from the states that remain, so toMacro no longer writes the removed name. Example: [A, B,
     * C] minus B gives names {A, C}.
     */
    public void removeAllowedState(State state) {
        List<String> names = new ArrayList<String>();
        Iterator<State> stateIterator = allowedStates.iterator();
        while (stateIterator.hasNext()) {
            State allowedState = stateIterator.next();
            if (allowedState.equals(state)) {
                stateIterator.remove();
            } else {
                names.add(allowedState.getName());
            }
        }

        allowedStatesNames = names.toArray(new String[names.size()]);
    }

    /**
     * Creates and stores an empty list on first use, so callers never get null.
     */
    public List<State> getAllowedStates() {
        if (null == allowedStates) {
            allowedStates = new ArrayList<State>();
        }
        return allowedStates;
    }

    public List<String> getStates() {
        List<String> states = new ArrayList<String>();
        for (State allowedState : allowedStates) {
            states.add(allowedState.getName());
        }
        return states;
    }

    public String getName() {
        return "";
    }

    public List<? extends com.brineren.workflow.model.Assignment> getAssignments() {
        return Collections.emptyList();
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public String toString() {
        return "StateSelection{" +
                "allowedStates=" + allowedStates +
                '}';
    }

    /**
     * Throws for non-explicit selections, which State.toMacro also skips. Writes the names joined
     * by commas and lets each condition add its own parameters.
     */
    public SerializableMacro toMacro() {
        if (!isExplicit()) {
            throw new IllegalStateException("this selection should not generate macro");
        }

        SerializableMacro macro = new SerializableMacro("state-selection", false);

        macro.addParameter("states", MiscUtils.stringListToCommaSeparatedList(allowedStatesNames, ","));
        for (Condition condition : this.conditions) {
            condition.addMacroParameters(macro);
        }
        return macro;
    }

    /**
     * Names in list order, one for each state.
     */
    protected static String[] getNames(List<State> allowedStates) {
        String[] names = new String[allowedStates.size()];
        int i = 0;
        for (State allowedState : allowedStates) {
            names[i++] = allowedState.getName();
        }
        return names;
    }


    public String[] getAllowedStatesNames() {
        return allowedStatesNames;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public boolean isSelectDueDate() {
        return selectDueDate;
    }

    public boolean isPageAssignable() {
        return pageAssignable;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    public void setSelectDueDate(boolean selectDueDate) {
        this.selectDueDate = selectDueDate;
    }

    public void setPageAssignable(boolean pageAssignable) {
        this.pageAssignable = pageAssignable;
    }

}
