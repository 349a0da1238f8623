/*
 * A Trigger that moves a page from a source state to a next state when its event fires. The
 * constructor prepends a StateCondition on the source state's name, so the trigger applies only
 * while the page is in that state. getAction renders a set-state macro string whose parameters
 * depend on the kind of event. StatesContainer.initialize creates these transitions from each
 * state's settings, and toMacro returns null, so they are not saved as macros.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.StateCondition;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.List;

import org.joda.time.DateTime;

public class Transition extends Trigger {

  private State nextState;
  private State sourceState;
  private boolean forward;

  public Transition(ConfluenceEvent event, List<Condition> conditions, State sourceState, State nextState, boolean forward) {
    super(event, false, null, conditions, null, false, null, null);
    // A null source adds no state condition; StatesContainer uses this for the initial state's
    // transition.
    if (sourceState != null) {
      prependCondition(new StateCondition(false, sourceState.getName()));
    }
    this.sourceState = sourceState;
    this.nextState = nextState;
    this.forward = forward;
  }

  public boolean isForward() {
    return forward;
  }

  public State getSourceState() {
    return sourceState;
  }

  public State getNextState() {
    return nextState;
  }

  public SerializableMacro toMacro() {
    return null;
  }

  @Override
  public boolean evaluate(ValueStore valueStore) throws WorkflowException {
    return super.evaluate(valueStore);
  }

  @Override
  public String getAction(ConfluenceEvent event) {
    if (event instanceof StateSelectEvent) {
      StateSelectEvent stateSelectEvent = (StateSelectEvent) event;
      return makeStateSelectionMacro(stateSelectEvent);
    } else if (event instanceof StateExpireEvent) {
      return makeStateExpirationMacro(nextState);
    } else if (event instanceof AllTasksCompleteEvent) {
      return makeAllTasksCompletedMacro(nextState);
    } else {
      if (nextState == null) {
        return "";
      }
      return "{set-state:" + nextState.getName() + "}";
    }
  }

  private String makeAllTasksCompletedMacro(State nextState) {
    if (nextState == null) {
      return "";
    }
    SerializableMacro macro = new SerializableMacro("set-state");
    macro.addParameter(nextState.getName());
    return macro.toString();
  }

  /**
   * Same macro as for task completion, plus a comment parameter taken from the localized
   * expired-state text.
   */
  private String makeStateExpirationMacro(State nextState) {
    if (nextState == null) {
      return "";
    }
    SerializableMacro macro = new SerializableMacro("set-state");
    macro.addParameter(nextState.getName())
            .addParameter("comment", ConfluenceActionSupport.getTextStatic("com.awp.stateexpired.comment"));
    return macro.toString();
  }

  /**
   * The macro always carries comment and duedate parameters, and adds users and groups only when
   * the event has an assignment.
   */
  private String makeStateSelectionMacro(StateSelectEvent stateSelectEvent) {
    if (stateSelectEvent.getSelectedState() == null) {
      return "";
    }
    Assignment assignment = stateSelectEvent.getAssignment();
    SerializableMacro macro = new SerializableMacro("set-state");
    macro.addParameter(stateSelectEvent.getSelectedState().getName())
            .addParameter("comment", stateSelectEvent.getComment())
            .addParameter("duedate", formatDueDate(stateSelectEvent.getAssignment()));
    if (assignment != null) {
      macro.addParameter("users", assignment.getUsers())
              .addParameter("groups", assignment.getGroups());
    }
    return macro.toString();
  }

  /**
   * Uses Timer.FORMATTER, the same format as Timer.getDueDateAsString; it returns null when there
   * is no assignment or no due date.
   */
  private String formatDueDate(Assignment assignment) {
    if (assignment == null || assignment.getDueDate() == null) {
      return null;
    }
    return Timer.FORMATTER.print(new DateTime(assignment.getDueDate()));
  }
}
