package com.brineren.workflow.model;

import java.util.List;

/**
 * An action that lets the user select the next state.
 */
public interface SelectionAction extends Action, Assignable
{
    List<String> getStates();

    boolean isAdhoc();
}
