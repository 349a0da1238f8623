/*
 * Models one workflow state: its name and flags, its approvals, tasks and explicit state
 * selections, its outgoing transitions, and links to preceding and succeeding states. Navigation
 * methods read the transitions. A StateSelectEvent transition counts as reaching every state that
 * any selection allows, and the approved or rejected target is the first matching transition. Five
 * transient referred state names (approved, rejected, updated, expired, completed) are kept in
 * step by renameReferredStateName and removeStateReference, which also prune selections,
 * transitions and neighbour lists. toMacro writes the state back out as a nested "state" macro.
 * Equality and hashing use the name alone.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.event.DummyStateSelectEvent;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.events.AllApproveEvent;
import com.brineren.confluence.workflow.events.AllRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Extends DueDateWorkflowElement, whose timers list the main constructor fills and whose due-date
 * timer toMacro handles on its own.
 */
public class State extends DueDateWorkflowElement implements Macroable, Workflow.State{
    private String name;
    /**
     * Never replaced, only edited in place, so a list returned by the getter sees later additions
     * and removals.
     */
    private final List<State> preceedingStates;
    private final List<State> succeedingStates;
    private boolean finalState;
	private boolean versionsCompleted;
    private boolean endState;
    private List<Approval> approvals;
    private List<StateSelection> stateSelections;
    private final List<Transition> transitions;
    private List<Task> tasks;
    private ReadAck readAck;
    private boolean assignable;
    private boolean taskable;
    private boolean hasLabelApprovals;
    private boolean hideSelection;
    private boolean hideFromPath;
    private boolean changeDueDate;
    private String colour;
    private String description;
    private String requiredParams;

    /**
     * Names of the states this one refers to for approval, rejection, update, expiry and
     * completion. Being transient, they are left out of Java serialization, but toMacro writes
     * them as parameters.
     */
    private transient String approvedStateName;
    private transient String rejectedStateName;
    private transient String updatedStateName;
    private transient String expiredStateName;
    private transient String completedStateName;

    public State(String name, boolean finalState, String approvedStateName, String rejectedStateName, String updatedStateName
            ,String expiredStateName, String completedStateName) {
        this(name, finalState);
        this.approvedStateName = approvedStateName;
        this.rejectedStateName = rejectedStateName;
        this.updatedStateName = updatedStateName;
        this.expiredStateName = expiredStateName;
        this.completedStateName = completedStateName;
    }

    /**
     * Starts every collection empty, so adders, getters and toMacro do not meet null lists. The
     * superclass constructor gets null.
     */
    public State(String name, boolean finalState) {
        super(null);
        this.name = name;
        this.finalState = finalState;
        this.preceedingStates = new ArrayList<State>();
        this.succeedingStates = new ArrayList<State>();
        this.approvals = new ArrayList<Approval>();
        this.stateSelections = new ArrayList<StateSelection>();
        this.transitions = new ArrayList<Transition>();
        this.timers = new ArrayList<>();
        this.tasks = new ArrayList<Task>();
        this.hasLabelApprovals = false;
    }

    /**
     * Copies only the name, the final flag and the description. Transitions, selections,
     * approvals, tasks, links, timers and referred names start empty or null.
     */
    public State(State state) {
        this(state.name, state.finalState);
        this.description = state.description;
    }

    public void addTransition(Transition transition) {
        this.transitions.add(transition);
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    public List<StateSelection> getStateSelections() {
        return stateSelections;
    }

    /**
     * Applies only to the selections present now; selections set later keep their own flag.
     */
    public void setAdhocSelections(boolean adhoc) {
        for (StateSelection selection : stateSelections) {
            selection.setAdhoc(adhoc);
        }
    }

    public boolean isTaskable() {
        return taskable;
    }

    public void setTaskable(boolean taskable) {
        this.taskable = taskable;
    }

    /**
     * Replaces the list and, when it is not empty, appends a transition built on a
     * DummyStateSelectEvent and this state. An empty list adds no transition, and each further
     * call with a non-empty list appends another one, because earlier transitions stay.
     */
    public void setStateSelections(List<StateSelection> stateSelections) {
        this.stateSelections = stateSelections;

        if (this.stateSelections.size() > 0) {
            addTransition(new Transition(new DummyStateSelectEvent(), null, this, null, true));
        }
    }

    /**
     * Sets hasLabelApprovals as soon as one approval carries a label. The flag is never set back
     * to false here, so a later list with no labels leaves an earlier true in place.
     */
    public void setApprovals(List<Approval> approvals) {
        this.approvals = approvals;
        for (Object approval1 : approvals) {
            Approval approval = (Approval) approval1;
            if (approval.getLabel() != null) {
                hasLabelApprovals = true;
                break;
            }
        }
    }

    public List<Approval> getApprovals() {
        return approvals;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    /**
     * Linear search that returns the first task whose name equals the argument, or null when none
     * does.
     */
    public Task getTask(String name) {
        for (Task task : tasks) {
            if (task.getName().equals(name)) {
                return task;
            }
        }
        return null;
    }

    public void addTask(Task task) {
        this.tasks.add(task);
    }

    /**
     * Returns the stored list itself when no approval has a label or page is null. Otherwise it
     * returns a filtered copy. Example: approval A labelled x, approval B unlabelled, page labels
     * [y]: A is removed and the result is [B].
     */
    public List<Approval> getApprovals(AbstractPage page) {
        if (!hasLabelApprovals || page == null) {
            return approvals;
        }
        List<Approval> daApprovals = new ArrayList<Approval>(approvals);

        List<Label> pageLabels = page.getLabels();
        Iterator<Approval> iterator = daApprovals.iterator();

        while (iterator.hasNext()) {
            Approval approval = iterator.next();
            Label label = approval.getLabel();
            // Unlabelled approvals always stay. A labelled one stays only if its label is among
            // the page's labels, compared with Label equality.
            if (label != null && !pageLabels.contains(label)) {
                iterator.remove();
            }
        }
        return daApprovals;
    }

    public void addPreceedingState(State state) {
        this.preceedingStates.add(state);
    }

    public void addSucceedingState(State state) {
        this.succeedingStates.add(state);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEndState() {
        return endState;
    }

    public void setEndState(boolean endState) {
        this.endState = endState;
    }

    public void setVersionsCompleted(boolean versionsCompleted) {
		this.versionsCompleted = versionsCompleted;
	}

	public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    public boolean isHasLabelApprovals() {
        return hasLabelApprovals;
    }

    public void setHasLabelApprovals(boolean hasLabelApprovals) {
        this.hasLabelApprovals = hasLabelApprovals;
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public String getRequiredParams() {
        return requiredParams;
    }

    public void setRequiredParams(String requiredParams) {
        this.requiredParams = requiredParams;
    }

    public String getName() {
        return name;
    }

    public List<State> getPreceedingStates() {
        return preceedingStates;
    }

    public List<State> getSucceedingStates() {
        return succeedingStates;
    }

    /**
     * Collects the targets of forward transitions. A StateSelectEvent transition adds every
     * allowed state of every selection instead of its own next state. The HashSet drops duplicates
     * by state name.
     */
    public Set<State> getForwardStates() {
        Set<State> forwardStates = new HashSet<State>();
        for (Transition transition : transitions) {
            if (!transition.isForward()) {
                continue;
            }
            if (transition.getEvent() instanceof StateSelectEvent) {
                appendStatesFromSelections(forwardStates);
            } else {
                // A transition with no next state adds nothing.
                if (transition.getNextState() != null) {
                    forwardStates.add(transition.getNextState());
                }
            }
        }
        return forwardStates;
    }

    /**
     * Same rules as getForwardStates, applied to the transitions not marked forward.
     */
    public Set<State> getBackwardStates() {
        Set<State> backwardStates = new HashSet<State>();
        for (Transition transition : transitions) {
            if (transition.isForward()) {
                continue;
            }
            if (transition.getEvent() instanceof StateSelectEvent) {
                appendStatesFromSelections(backwardStates);
            } else {
                if (transition.getNextState() != null) {
                    backwardStates.add(transition.getNextState());
                }
            }
        }
        return backwardStates;
    }

    private void appendStatesFromSelections(Set<State> states) {
        for (StateSelection selection : stateSelections) {
            for (State allowedState : selection.getAllowedStates()) {
                states.add(allowedState);
            }
        }
    }

    /**
     * Walks transitions in list order. Returns the first one with an AllApproveEvent and a
     * non-null next state, or null if there is none.
     */
    public State getApprovedState() {
        for (Transition transition : transitions) {
            if (transition.getNextState() != null && transition.getEvent() instanceof AllApproveEvent) {
                return transition.getNextState();
            }
        }
        return null;
    }

    /**
     * Same search as getApprovedState, for AllRejectEvent.
     */
    public State getRejectedState() {
        for (Transition transition : transitions) {
            if (transition.getNextState() != null && transition.getEvent() instanceof AllRejectEvent) {
                return transition.getNextState();
            }
        }
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public boolean isVersionsCompleted() {
		return versionsCompleted;
	}

	public String getApprovedStateName() {
        return approvedStateName;
    }

    public void setApprovedStateName(String approvedStateName) {
        this.approvedStateName = approvedStateName;
    }

    public String getRejectedStateName() {
        return rejectedStateName;
    }

    public void setRejectedStateName(String rejectedStateName) {
        this.rejectedStateName = rejectedStateName;
    }

    public String getUpdatedStateName() {
        return updatedStateName;
    }

    public void setUpdatedStateName(String updatedStateName) {
        this.updatedStateName = updatedStateName;
    }

    public ReadAck getReadAck() {
        return readAck;
    }

    public void setReadAck(ReadAck readAck) {
        this.readAck = readAck;
    }

    /**
     * Rewrites each of the five referred names that equals oldName, and several may match at once.
     * oldName must not be null, since it is the receiver of equals.
     */
    public void renameReferredStateName(String oldName, String newName) {
        if (oldName.equals(approvedStateName)) {
            approvedStateName = newName;
        }
        if (oldName.equals(rejectedStateName)) {
            rejectedStateName = newName;
        }
        if (oldName.equals(updatedStateName)) {
            updatedStateName = newName;
        }
        if (oldName.equals(expiredStateName)) {
            expiredStateName = newName;
        }
        if (oldName.equals(completedStateName)) {
            completedStateName = newName;
        }
    }

    /**
     * Detaches removedState from this state. It drops the state from every selection, removes
     * selections left with no choices, removes transitions to or from it, nulls referred names
     * equal to its name, and removes it from both neighbour lists. Matching is by name through
     * equals.
     */
    public void removeStateReference(State removedState) {
        Iterator<StateSelection> selectionIterator = getStateSelections().iterator();

        while (selectionIterator.hasNext()) {
            StateSelection selection = selectionIterator.next();

            selection.removeAllowedState(removedState);

            if (selection.getAllowedStates().size() == 0) {
                //nothing to select really, remove that statesection
                selectionIterator.remove();
            }
        }

        Iterator<Transition> transitionIterator = getTransitions().iterator();
        while (transitionIterator.hasNext()) {
            Transition transition = transitionIterator.next();

            // Both ends are checked, so transitions whose source is the removed state go as well
            // as those that lead to it.
            if (removedState.equals(transition.getNextState()) || removedState.equals(transition.getSourceState())) {
                transitionIterator.remove();
            }
        }

        if (removedState.getName().equals(approvedStateName)) {
            approvedStateName = null;
        }

        if (removedState.getName().equals(rejectedStateName)) {
            rejectedStateName = null;
        }
        if (removedState.getName().equals(updatedStateName)) {
            updatedStateName = null;
        }
        if (removedState.getName().equals(expiredStateName)) {
            expiredStateName = null;
        }
        if (removedState.getName().equals(completedStateName)) {
            completedStateName = null;
        }

        Iterator<State> stateIterator = preceedingStates.iterator();
        while (stateIterator.hasNext()) {
            State state = stateIterator.next();
            if (state.equals(removedState)) {
                stateIterator.remove();
            }
        }

        stateIterator = succeedingStates.iterator();
        while (stateIterator.hasNext()) {
            State state = stateIterator.next();
            if (state.equals(removedState)) {
                stateIterator.remove();
            }
        }
    }

    private static final char[] invalidStateNameCharacters = {':', ';', '<', '>', '@', '/', '\\', '|', '#', '[', ']', '{', '}', '^', '"'};

    /**
     * A name is valid when it is non-null, at most 255 characters long, does not start with ~, $,
     * .. or ', and contains none of the barred characters. Example: "Review" passes, "a/b" fails
     * on '/', "..x" fails on its prefix, and ".x" passes because only a double dot is barred.
     */
    public static boolean isValidStateName(String name) {
        if (name == null) {
            return false;
        }

        if (name.length() > 255) {
            return false;
        }

        if (name.startsWith("~") || name.startsWith("$") || name.startsWith("..") || name.startsWith("'")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (!isValidStateNameCharacter(name.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isValidStateNameCharacter(char c) {
        for (char invalidTitleCharacter : invalidStateNameCharacters) {
            if (c == invalidTitleCharacter)
                return false;
        }
        return true;
    }

    /**
     * An overload, not an override: a call with a String-typed argument compares that string to
     * the name. It returns false when this state has no name.
     */
    public boolean equals(String name) {
        return this.name != null && this.name.equals(name);
    }

    /**
     * Equal only for the exact same class and the same name, whatever the other fields hold.
     * Renaming a state that sits in a HashSet or is used as a map key therefore breaks later
     * lookups of it.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        State state = (State) o;
        return Objects.equals(name, state.name);
    }

    /**
     * Consistent with equals: it uses only the name, and a null name hashes to 0.
     */
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * Uses the raw hideSelection field, not isHideSelection. Neighbours are listed by name so that
     * printing does not call the toString of linked states.
     */
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("name", name)
                .append("hideSelection", hideSelection)
                .append("preceedingStates", statesNames(preceedingStates))
                .append("succeedingStates", statesNames(succeedingStates))
                .append("approvals", approvals)
                .toString();
    }

    private String[] statesNames(List<State> list) {
        String[] names = new String[list.size()];
        int i = 0;
        for (State state : list) {
            names[i++] = state.getName();
        }
        return names;
    }

    /**
     * Returns the next state of the first selection that is a StateSubmission, or null. toMacro
     * writes its name as the submit parameter.
     */
    public State getSubmitState() {
        for (StateSelection stateSelection : stateSelections) {
            if (stateSelection instanceof StateSubmission) {
                return ((StateSubmission) stateSelection).getNextState();
            }
        }

        return null;
    }

    /**
     * Serializes as if the workflow had no final state, which only changes whether the colour
     * counts as default (blue).
     */
    public SerializableMacro toMacro() {
        return toMacro(false);
    }

    /**
     * Boolean flags are written only when true, while the five referred names, description and
     * requiredparams are always passed. Nested macros come in a fixed order: explicit selections,
     * approvals, tasks, timers, then readAck.
     */
    public SerializableMacro toMacro(boolean workflowHasFinalState) {
        SerializableMacro macro = new SerializableMacro("state", true);
        // The name is added with the single-argument addParameter, ahead of every named parameter.
        macro.addParameter(this.name);
        if (this.finalState) {
            macro.addParameter("final", finalState);
        }
		if (this.versionsCompleted) {
			macro.addParameter("versionscompleted", versionsCompleted);
		}
        if (getSubmitState() != null) {
            macro.addParameter("submit", getSubmitState().getName());
        }
        macro.addParameter("approved", approvedStateName);

        macro.addParameter("rejected", rejectedStateName);
        macro.addParameter("updated", updatedStateName);
        macro.addParameter("expired", expiredStateName);
        macro.addParameter("completed", completedStateName);
        macro.addParameter("description", description);

        // Selections whose isExplicit is false are not written.
        for (StateSelection selection : this.stateSelections) {
            if (selection.isExplicit()) {
                macro.addMacro(selection.toMacro());
            }
        }


        if (assignable) {
            macro.addParameter("assignable", assignable);
        }
        if (taskable) {
            macro.addParameter("taskable", taskable);
        }

        // Writes the stored flag, not isHideSelection, so a true that comes only from referred
        // names is not persisted.
        if (hideSelection) {
            macro.addParameter("hideselection", hideSelection);
        }
        if (hideFromPath) {
            macro.addParameter("hidefrompath", hideFromPath);
        }
        String dueDate = getDueDate();
        if (dueDate != null) {
            macro.addParameter("duedate", dueDate);
        }
        if (changeDueDate) {
            macro.addParameter("changeduedate", changeDueDate);
        }

        for (Approval approval : approvals) {
            macro.addMacro(approval.toMacro());
        }

        for (Task task : tasks) {
            macro.addMacro(task.toMacro());
        }

        // Timers are compared by identity with getDueDateTimer. A timer whose toMacro returns null
        // is skipped as well.
        for (Timer timer : getTimers()) {
            // the due-date timer is written as duedate above
            SerializableMacro timerMacro = timer == getDueDateTimer() ? null : timer.toMacro();
            if (timerMacro != null) {
                macro.addMacro(timerMacro);
            }
        }

        if (readAck != null) {
            macro.addMacro(readAck.toMacro());
        }

		// The colour is written only when it is not the default for this state. Example: a final
		// state coloured #14892c in a workflow with a final state is default and omitted, but the
		// same state in a workflow without one gets the parameter. A null colour is never default,
		// so it is passed.
		if (!StateColour.isDefaultStateColour(this.colour, this.finalState, workflowHasFinalState)) {
			macro.addParameter("colour", this.colour);
		}

        // requiredparams comes last and is passed even when it is null.
        macro.addParameter("requiredparams", requiredParams);
        return macro;
    }


    public String getExpiredStateName() {
        return expiredStateName;
    }

    public void setExpiredStateName(String expiredStateName) {
        this.expiredStateName = expiredStateName;
    }

    public String getCompletedStateName() {
        return completedStateName;
    }

    public void setCompletedStateName(String completedStateName) {
        this.completedStateName = completedStateName;
    }

    /**
     * Returns true whenever any referred name is non-blank, whatever the stored flag; otherwise it
     * returns the stored flag. Example: approvedStateName "Done" with hideSelection false gives
     * true.
     */
    public boolean isHideSelection() {
        if (StringUtils.isNotBlank(rejectedStateName) || StringUtils.isNotBlank(approvedStateName) ||
                StringUtils.isNotBlank(expiredStateName) || StringUtils.isNotBlank(updatedStateName) ||
                StringUtils.isNotBlank(completedStateName)) {
            return true;
        } else {
            return hideSelection;
        }
    }

    /**
     * The raw stored flag, unaffected by the referred names.
     */
    public boolean isHideSelectionProperty() {
        return hideSelection;
    }

    public void setHideSelection(boolean hideSelection) {
        this.hideSelection = hideSelection;
    }

    public boolean isHideFromPath() {
        return hideFromPath;
    }

    public void setHideFromPath(boolean hideFromPath) {
        this.hideFromPath = hideFromPath;
    }

    public boolean isChangeDueDate() {
        return changeDueDate;
    }

    public void setChangeDueDate(boolean changeDueDate) {
        this.changeDueDate = changeDueDate;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
