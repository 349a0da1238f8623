package com.brineren.workflow.model;

import java.util.List;

/**
 * A named workflow parameter with its type, value and allowed options.
 */
public interface WorkflowParameter
{
    String getName();

    String getDescription();

    WorkflowParameterType getType();

    String getValue();

    void setValue(String value);

    List<String> getOptions();

    boolean isPageEditable();
}
