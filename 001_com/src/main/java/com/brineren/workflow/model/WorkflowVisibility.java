package com.brineren.workflow.model;

/**
 * Who sees the workflow of a space. toString gives the lower-case name, the text that
 * WorkflowVisibilityInternal matches.
 */
public enum WorkflowVisibility
{
    DEFAULT, CONTRIBUTORS, ANY;

    @Override
    public String toString()
    {
        return name().toLowerCase();
    }
}
