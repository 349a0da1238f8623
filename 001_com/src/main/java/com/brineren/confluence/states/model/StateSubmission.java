/*
 * Represents a state selection that leads to exactly one next state: the constructor wraps the
 * target name in a one-element array for the parent, and the class reports itself as auto-selected
 * and not explicit.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.List;

/**
 * Specialized state selection for submitting state selections.
 * A submission selection has exactly one target state.
 *
 */
public class StateSubmission extends StateSelection {

  private static final long serialVersionUID = -7126747247119621036L;

  public StateSubmission(List conditions, String nextState) {
    super(conditions, new String[]{nextState});
  }

  /**
   * A submission without conditions.
   */
  public StateSubmission(String nextState) {
    this(null, nextState);
  }

  public State getNextState() {
    // Index 0 is the only entry, because the constructor supplies exactly one state name.
    return this.getAllowedStates().get(0);
  }

  public String getSelectionInformation() {
    return ConfluenceActionSupport.getTextStatic("brineren.awp.states.submit");
  }

  public boolean isSelectDueDate() {
    State nextState = getNextState();
    // A due date can be chosen only when the target has a due-date timer and that timer has no
    // fixed period, since Timer.isSelectable is true only when its period is null.
    return nextState.getDueDateTimer() != null && nextState.getDueDateTimer().isSelectable();
  }

  public boolean isAutoSelect() {
    return true;
  }

  public boolean isExplicit() {
    return false;
  }

  public String toString() {
    return "StateSubmission{" +
            "nextState=" + this.getNextState() +
            '}';
  }
}
