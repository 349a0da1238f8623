/*
 * Keeps a workflow's states in two structures: a name-keyed map for lookup and an ordered list
 * that fixes display order and the initial state. The editing methods (add, rename, move, remove)
 * keep the map and list in step, and move and remove reset the initial state to the list's first
 * entry. initialize then wires each state's transitions from its named approved, rejected,
 * updated, expired and completed targets, records the single final and versions-completed states,
 * and adds default selections. initialize throws StateException for an unknown target name or a
 * second final or versions-completed state, so it needs every referenced state to be added first.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.brineren.confluence.states.StateException;
import com.brineren.confluence.tasks.event.blogpost.AllBlogPostTasksCompleteEvent;
import com.brineren.confluence.tasks.event.page.AllPageTasksCompleteEvent;
import com.brineren.confluence.states.event.DummyStateSelectEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllApproveEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.PageInInvalidStateCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class StatesContainer {
  public static final StatesContainer EMPTY = new StatesContainer();

  /**
   * The map and the list hold the same State objects; the map serves name lookups and the list
   * gives order.
   */
  private Map<String, State> states = new HashMap<String, State>();
  private List<State> statesList = new ArrayList<State>();
  private State initialState;
  private State finalState;

  /**
   * Cleared and then set by initialize to the one state flagged as versions-completed, and cleared
   * by removeState when that state goes.
   */
  private State versionsCompletedState;

  public StatesContainer() {
  }

  /**
   * The new state goes right after currentState in the list, or at the end when currentState is
   * not in the list or is last. For example, with [A, B, C] and currentState A, ix is 0 and the
   * list becomes [A, new, B, C]; with currentState C, ix is 2, which is size-1, so the state is
   * appended.
   */
  public void addState(State currentState, State state) throws StateException {
    if ((states.get(state.getName())) != null) {
      throw new StateException("Duplicate state name " + state.getName());
    }

    // Only the first state added becomes initial here; later insertions use index ix+1, which is
    // at least 1, so that state stays first in the list.
    if (states.size() == 0) {
      initialState = state;
    }
    int ix = statesList.indexOf(currentState);
    if (ix < 0 || ix == statesList.size() - 1) {
      statesList.add(state);
    } else {
      statesList.add(ix + 1, state);
    }

    states.put(state.getName(), state);
  }

  public void setFinalState(State finalState) {
    this.finalState = finalState;
  }

  /**
   * oldName must name an existing state, because its State object is reused under the new key.
   */
  public State renameState(String oldName, String newName) {
    State state = states.remove(oldName);
    states.put(newName, state);
    //now go through all the states and see which ones are pointing to this state and repoint them
    for (State state1 : statesList) {
      // The old name is still in place here because setName runs after the loop, so each state can
      // match references by the old name.
      state1.renameReferredStateName(state.getName(), newName);
    }
    state.setName(newName);
    return state;
  }

  /**
   * Swaps the named state with its neighbour; nothing changes when there are fewer than two
   * states, the name is unknown, or the state is already at the end it would move past.
   */
  public void moveState(String name, boolean up) {
    int l = statesList.size();
    if (l <= 1) {
      return;
    }
    int i = 0;
    ListIterator<State> iterator = statesList.listIterator();
    while (iterator.hasNext()) {
      State state = iterator.next();
      if (state.getName().equals(name)) {
        if (up) {
          if (i > 0) {
            iterator.remove();
            // Moving up with [A, B, C] and B: remove leaves [A, C] with the cursor before C,
            // previous steps back over A, and add inserts B before it, giving [B, A, C].
            iterator.previous();
            iterator.add(state);
          }
        } else {
          if (i < l - 1) {
            iterator.remove();
            // Moving down with [A, B, C] and B: remove leaves [A, C], next steps over C, and add
            // inserts B after it, giving [A, C, B].
            iterator.next();
            iterator.add(state);
          }
        }
        break;
      }

      i++;
    }
    // A move can change which state is first, so the initial state is recomputed.
    setInitialState();
  }

  private void setInitialState() {
    if (statesList.size() > 0) {
      initialState = statesList.get(0);
    } else {
      initialState = null;
    }
  }

  /**
   * An unknown name is ignored. The state is removed from both the list and the map, and every
   * other state is asked to drop its references to it.
   */
  public void removeState(String name) {
    State removedState = getState(name);
    if (removedState == null) {
      return;
    }
    //remove state from states list
    ListIterator<State> iterator = statesList.listIterator();
    while (iterator.hasNext()) {
      State state = iterator.next();
      if (state.equals(removedState)) {
        iterator.remove();
        states.remove(state.getName());
      } else {
        state.removeStateReference(removedState);
      }
      if (removedState.equals(finalState)) {
        finalState = null;
      }
      if (removedState.equals(versionsCompletedState)) {
        versionsCompletedState = null;
      }
    }
    // Removing the first state makes the next one initial; an empty list leaves no initial state.
    setInitialState();
  }

  public void initialize(boolean adhoc) throws StateException {

    // The loop runs over a set copy of the map's values, so the state named in a duplicate-final
    // error depends on set iteration order, not list order.
    HashSet<State> allStates = new HashSet<State>();
    this.finalState = null;
    this.versionsCompletedState = null;
    allStates.addAll(states.values());
    for (State state : allStates) {
      boolean eventTransition = false;

      // Approval and rejection targets also record succeeding and preceding links between the two
      // states; the other event targets add only transitions.
      if (state.getApprovedStateName() != null) {
        State approvedState = getReferredState(state.getApprovedStateName());
        state.addTransition(new Transition(new AbstractPageAllApproveEvent(this), null, state, approvedState, true));
        state.addSucceedingState(approvedState);
        approvedState.addPreceedingState(state);
      }
      if (state.getRejectedStateName() != null) {
        State rejectedState = getReferredState(state.getRejectedStateName());
        state.addTransition(new Transition(new AbstractPageAllRejectEvent(this), null, state, rejectedState, true));
        state.addSucceedingState(rejectedState);
        rejectedState.addPreceedingState(state);
      }
      // Page and blog post updates get separate transitions to the same target state, and task
      // completion below does the same.
      if (state.getUpdatedStateName() != null) {
        eventTransition = true;
        State updatedState = getReferredState(state.getUpdatedStateName());
        state.addTransition(new Transition(new PageUpdateEvent(this, new Page(), null, false, PageUpdateTrigger.UNKNOWN), null, state, updatedState, true));
        state.addTransition(new Transition(new BlogPostUpdateEvent(this, new BlogPost(), null), null, state, updatedState, true));
      }

      if (state.getExpiredStateName() != null) {
        eventTransition = true;
        State expiredState = getReferredState(state.getExpiredStateName());
        state.addTransition(new Transition(new StateExpireEvent(this, null, new PageState(state.getName()), null), null, state, expiredState, true));
      }
      if (state.getCompletedStateName() != null) {
        eventTransition = true;
        State completedState = getReferredState(state.getCompletedStateName());
        state.addTransition(new Transition(new AllPageTasksCompleteEvent(this, new Page(), new PageState(state.getName())), null, state, completedState, true));
        state.addTransition(new Transition(new AllBlogPostTasksCompleteEvent(this, new BlogPost(), new PageState(state.getName())), null, state, completedState, true));
      }
      if (state.isFinalState()) {
        if (finalState != null) {
          throw new StateException("State " + state.getName() + " cannot be final because " + finalState + " is already marked as final");
        }
        finalState = state;
      }
      if (state.isVersionsCompleted()) {
        if (versionsCompletedState != null) {
          throw new StateException("State " + state.getName() + " cannot be marked as versionscompleted because " + versionsCompletedState + " is already marked as versionscompleted");
        }
        versionsCompletedState = state;
      }

      // Because && binds tighter than ||, a default selection is added when the state has no
      // selections and either has an event transition or has no transitions at all. For example, a
      // state with only an expired target gets a default selection, while a state with only an
      // approved target does not, since it already has one transition.
      if (!state.isEndState() && !state.isHideSelection() && (state.getStateSelections().size() == 0 && eventTransition || state.getTransitions().size() == 0 && state.getStateSelections().size() == 0)) {
        //no forward paths were specified so we must add in a default forward path
        StateSelection selection = new DefaultStateSelection(getAllStatesButThisOne(state));
        List<StateSelection> selectionsList = new ArrayList<StateSelection>();
        selectionsList.add(selection);
        state.setStateSelections(selectionsList);
      }
      if (state.equals(initialState)) {
        // Null source and target mean Transition adds no source-state condition, so this trigger
        // is gated only by PageInInvalidStateCondition.
        state.addTransition(new Transition(new DummyStateSelectEvent(this), Collections.singletonList(new PageInInvalidStateCondition()), null, null, true));
      }
      state.setAdhocSelections(adhoc);
      List<StateSelection> transitions = state.getStateSelections();
      for (StateSelection transition : transitions) {
        // Selections are validated after any default selection is set, so that default is checked
        // too.
        transition.validateAllowedStateNames(this);
      }
    }
  }

  private State getReferredState(String stateName) throws StateException {
    State approvedState = getState(stateName);
    if (approvedState == null) {
      throw new StateException("State " + stateName + " does not exist");
    }
    return approvedState;
  }

  /**
   * States are compared by name. The argument is always a state taken from the map, and the map
   * and list stay in step, so the list is not empty and the size-1 capacity is not negative.
   */
  private List<State> getAllStatesButThisOne(State exludedState) {
    List<State> states = new ArrayList<State>(statesList.size() - 1);
    for (State state : statesList) {
      if (!state.getName().equals(exludedState.getName())) {
        states.add(state);
      }
    }
    return states;
  }

  public State getState(String stateName) {
    return states.get(stateName);
  }

  /**
   * A null page state resolves to the initial state.
   */
  public State getState(PageState pageState) {
    if (pageState == null) {
      return initialState;
    } else {
      return getState(pageState.getState());
    }
  }

  public State getInitialState() {
    return initialState;
  }

  public State getFinalState() {
    return finalState;
  }

  public State getVersionsCompletedState() {
    return versionsCompletedState;
  }

  /**
   * The internal list itself is returned, so a caller's changes alter this container's order.
   */
  public List<State> getStates() {
    return statesList;
  }

  public List<State> getVisibleStates() {
    List<State> visible = new ArrayList<State>(statesList.size());
    for (State state : statesList) {
      if (!state.isHideFromPath()) {
        visible.add(state);
      }
    }
    return visible;
  }

  /**
   * Approvals are deduplicated by name, keeping the first in list order: if A has "review" and B
   * has "review" and "legal", the result is A's review, then legal.
   */
  public List<Approval> getAllApprovals() {
    List<Approval> approvals = new ArrayList<Approval>();
    HashSet<String> names = new HashSet<String>();
    for (State state : statesList) {
      for (Approval approval : state.getApprovals()) {
        if (!names.contains(approval.getName())) {
          approvals.add(approval);
          names.add(approval.getName());
        }
      }
    }
    return approvals;
  }

  public int size() {
    return states.size();
  }

  /**
   * True only when initialize recorded a final state and that state is still flagged final.
   */
  public boolean isRequiresFinalApproval() {
    return finalState != null && finalState.isFinalState();
  }

  public boolean hasVersionsCompletedState() {
    return versionsCompletedState != null && versionsCompletedState.isVersionsCompleted();
  }

  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("initialState", initialState)
            .append("finalState", finalState)
            .append("states", states.values())
            .toString();
  }
}
