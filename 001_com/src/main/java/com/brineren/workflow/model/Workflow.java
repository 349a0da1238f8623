package com.brineren.workflow.model;

import java.util.List;

/**
 * A workflow definition: its name, markup, states, labels and parameters.
 */
public interface Workflow
{
    String getName();

    String getDescription();

    String getWorkflowMarkup();

    String getErrorMessage();

    boolean isActive();

    @Deprecated
    String getLabelName();

    List<String> getLabelNames();

    boolean isInvertLabels();

    List<String> getStateNames();

    List<State> getWorkflowStates();

    List<WorkflowParameter> getWorkflowParameters();

    /**
     * A state as defined in the workflow markup.
     */
    interface State
    {
        String getName();
    }
}
