/*
 * Minimal action contract: a name and whether the action can be executed.
 */
package com.brineren.workflow.model;

public interface Action
{
    String getName();

    boolean canExecute();
}
